/*
 * Takes a document through KnowledgeRepository's save path and then searches it with
 * KnowledgeSearchRepository. A long manual is split into chunks and catalogued. Saving the same
 * text again is reported as a duplicate. A search must find the manual by both vector and full
 * text. Pinning a second document afterwards must lift its chunks to the front.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.TestServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class KnowledgeJobTest {
    @Test
    fun savedKnowledgeIsChunkedCataloguedAndFoundByMeaningWordsAndPin() = runBlocking {
        val (db, _) = freshDb()
        val repo = KnowledgeRepository(db, TestServer.gateway) {}
        // The sentence is repeated 80 times so the text is long enough to split into at least two
        // chunks.
        val manual = "茶叶保存手册\n\n" + "绿茶要密封冷藏，避光防潮。".repeat(80)
        val saved = repo.saveKnowledge(manual, fallbackTitle = "手册.txt")
        assertTrue(saved.totalChunkCount >= 2)
        assertEquals(0, saved.failedChunkCount)
        // A second save of identical content comes back flagged as duplicated.
        assertTrue(repo.saveKnowledge(manual).duplicated)
        val other = repo.saveKnowledge("咖啡豆烘焙笔记：浅烘保留果酸。").documentId

        // The stand-in catalogues by the first line; the pending card is replaced.
        val docs = repo.getManagedDocuments().associateBy { it.doc.docId }
        assertEquals("茶叶保存手册", docs.getValue(saved.documentId).doc.title)
        assertFalse(docs.getValue(saved.documentId).doc.catalogPending)
        assertEquals(0, docs.getValue(saved.documentId).missingVectorCount)

        // The search reads the same database the saves wrote to, through the test gateway and the
        // desktop FTS query.
        val search = KnowledgeSearchRepository(db, TestServer.gateway, DesktopFtsQuery(db))
        val found = search.search("绿茶怎么冷藏")
        assertTrue(found.vectorChannelOk && found.ftsChannelOk)
        val top = found.hits.first()
        assertEquals(saved.documentId, top.chunk.sourceDocumentId)
        assertTrue(top.fromVector && top.fromFts)

        // A pinned document's chunks go first among those a channel found.
        assertTrue(repo.setPinned(other, true))
        // The query holds words from both documents, so both are found, and the pin decides which
        // comes first.
        assertEquals(other, search.search("绿茶 咖啡豆").hits.first().chunk.sourceDocumentId)
        AppDatabase.closeAndClear()
    }
}

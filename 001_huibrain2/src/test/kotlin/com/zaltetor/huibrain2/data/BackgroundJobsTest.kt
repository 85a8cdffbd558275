package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.TestServer
import com.zaltetor.huibrain2.core.platform.DesktopNetworkProbe
import com.zaltetor.huibrain2.desktop.DesktopJobRunner
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BackgroundJobsTest {
    @Test
    fun scheduledJobsFillVectorsDigestsMemoriesAndCatalogs() = runBlocking {
        val (db, _) = freshDb()
        val gateway = TestServer.gateway
        val turns = TurnRepository(db, DesktopTxRunner(db))
        val long = "我下个月要搬家到成都，" + "新家离公司更近，通勤可以省下很多时间。".repeat(20)
        val t1 = turns.startUserTurn(long)
        turns.completeTurnWithReply(t1, long, "恭喜乔迁！")
        val t2 = turns.startUserTurn("我对花生过敏")
        turns.completeTurnWithReply(t2, "我对花生过敏", "记住了，推荐菜谱时会避开花生。")
        // Two cards whose inline catalog never happened: one with its text, one whose chunks are gone.
        db.knowledgeDocumentDao().insert(KnowledgeDocument("d1", "未命名资料", "[]", "待编目", "", catalogPending = true))
        db.knowledgeChunkDao().insert(KnowledgeChunk(content = "锅炉年检流程\n每年十月报检。", sourceDocumentId = "d1", chunkIndex = 0))
        db.knowledgeDocumentDao().insert(KnowledgeDocument("d2", "未命名资料", "[]", "待编目", "", catalogPending = true))

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val jobs = DesktopJobRunner(scope, DesktopNetworkProbe)
        val names = listOf("chat_vector", "chat_digest", "memory", "catalog")
        jobs.enqueue(names[0]) { ChatVectorJob.runOnce(db, gateway) }
        jobs.enqueue(names[1]) { ChatDigestJob.runOnce(db, gateway) }
        jobs.enqueue(names[2]) { MemoryExtractionJob.runOnce(db, gateway) }
        jobs.enqueue(names[3]) { KnowledgeCatalogJob.runOnce(KnowledgeRepository(db, gateway) {}) }
        withTimeout(60_000) { while (names.any { jobs.isActive(it) }) delay(50) }
        scope.cancel()

        val events = db.chatEventDao()
        assertTrue(events.getEventsMissingVector(10).isEmpty())
        assertTrue(events.getEventsMissingDigest(300, 10).isEmpty())
        val facts = db.profileFactDao().getByPredicateForDedup("对话记要")
        assertEquals(2, facts.size)
        assertTrue(facts.all { f -> db.memoryFeedbackDao().getByFact(f.id).single().action == "ADD" })
        assertEquals(events.getMaxId(), db.memoryExtractionCursorDao().get()!!.lastSuccessCursor)
        assertEquals(JobResult.SUCCESS, MemoryExtractionJob.runOnce(db, gateway))
        assertEquals(2, db.profileFactDao().getCount())

        val d1 = db.knowledgeDocumentDao().getById("d1")!!
        assertFalse(d1.catalogPending)
        assertEquals("锅炉年检流程", d1.title)
        assertNull(db.knowledgeDocumentDao().getById("d2"))
        AppDatabase.closeAndClear()
    }
}

/*
 * Tests moving a whole database between installs. DesktopMigration exports a database file to a
 * backup, then verifies and stages it. It then swaps the staged file in for the target, with a
 * marker file guarding the swap. DesktopAppendImport instead merges a backup into a database that
 * is already open. The migration steps work on closed files, so AppDatabase.closeAndClear runs
 * before a file is exported, staged or replaced. The shared backup holds one turn of two events,
 * one document with two chunks and one memory fact.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.ChatEvent
import com.zaltetor.huibrain2.data.KnowledgeChunk
import com.zaltetor.huibrain2.data.KnowledgeDocument
import com.zaltetor.huibrain2.data.MemoryRepository
import com.zaltetor.huibrain2.data.freshDb
import com.zaltetor.huibrain2.data.openDesktop
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopMigrationTest {
    /**
     * The working folder for exports, staging, markers and imports in every test.
     */
    private val work = Files.createTempDirectory("hb-migrate").toFile()

    // A database holding one turn (two events), one document with two chunks and one memory,
    // exported with the program's own export; returns the backup file.
    private fun exportedBackup(): File = runBlocking {
        val (db, file) = freshDb()
        db.chatEventDao().insert(ChatEvent(turnId = "t1", role = "user", content = "你好"))
        db.chatEventDao().insert(ChatEvent(turnId = "t1", role = "xiaohui", content = "您好"))
        db.knowledgeDocumentDao().insert(KnowledgeDocument("d1", "手册", "[]", "参考资料", "摘要"))
        for (i in 0..1) db.knowledgeChunkDao().insert(KnowledgeChunk(content = "第${i}段", sourceDocumentId = "d1", chunkIndex = i))
        MemoryRepository(db).addByUser("我喜欢喝茶")
        val backup = File(work, "backup.db")
        // A null return means the export worked; the third argument is its working folder.
        assertNull(DesktopMigration.exportTo(file, backup, File(work, "export")))
        AppDatabase.closeAndClear()
        backup
    }

    @Test
    fun exportThenReplaceImportAndRestoreAfterInterruptedSwap() = runBlocking {
        val backup = exportedBackup()
        // A null from verifyBackup means the backup passed its checks.
        assertNull(DesktopMigration.verifyBackup(backup))
        val (_, target) = freshDb()
        AppDatabase.closeAndClear()
        // stage returns the file that replace takes; a null result fails at !!.
        val staged = DesktopMigration.stage(backup, work)!!
        val done = assertIs<DesktopMigration.ReplaceResult.Done>(DesktopMigration.replace(target, staged, work))
        // The inventory must match the exported content and the target's size on disk.
        assertEquals(DesktopMigration.Inventory(2, 1, 1, target.length()), done.inventory)
        // A finished swap removes its marker, so the next start has nothing to recover.
        assertFalse(DesktopMigration.marker(work).exists())

        // A swap that died after the rename: marker and .bak are there, the new file is half
        // written. The next start puts the old database back.
        DesktopMigration.marker(work).writeText("1")
        // Renaming the target to its backup name and writing junk in its place rebuilds the state
        // after the rename.
        target.renameTo(DesktopMigration.backupOf(target))
        target.writeText("half a file")
        // Because the marker is present, recovery puts the backup file back and removes the
        // marker; the reopened database still has both chat events.
        DesktopMigration.recoverIfInterrupted(target, work)
        assertFalse(DesktopMigration.marker(work).exists())
        val db = AppDatabase.openDesktop(target)
        assertEquals(2, db.chatEventDao().countAll())
        AppDatabase.closeAndClear()
    }

    @Test
    fun appendImportAddsOnlyNewTurnsDocumentsAndTheirChunks() = runBlocking {
        val backup = exportedBackup()
        val (db, _) = freshDb()
        db.chatEventDao().insert(ChatEvent(turnId = "t1", role = "user", content = "你好"))
        // The target already holds turn t1, so the backup's copy of that turn is skipped.
        val result = DesktopAppendImport.import(db, backup, work)
        val done = assertIs<DesktopAppendImport.Result.Done>(result)
        // Both events of t1 count as skipped, and none as new; the document and the fact are new.
        assertEquals(listOf(0, 1, 1, 2), listOf(done.newChats, done.newDocs, done.newFacts, done.skippedChats))
        // The new document brings both of its chunks.
        assertEquals(2, db.knowledgeChunkDao().countAllByDocument().single().chunkCount)
        // A backup file that does not exist gives Rejected rather than an exception.
        assertTrue(DesktopAppendImport.import(db, File(work, "missing.db"), work) is DesktopAppendImport.Result.Rejected)
        AppDatabase.closeAndClear()
    }
}

/*
 * Exports, validates and swaps the desktop SQLite database, and recovers from a swap that stopped
 * halfway. An import runs `stage` to copy the backup into `incoming.db`, then `verifyBackup`
 * checks it, then `replace` moves the live file aside to `.bak` and copies the staged file into
 * its place. `replace` reopens the new file, checks it and counts its rows, and only then drops
 * `.bak`. The marker file in `workDir` and the `.bak` beside `dbFile` are the shared state that
 * `rollback` and `recoverIfInterrupted` read. `recoverIfInterrupted` should run before the
 * database is opened.
 */
package com.zaltetor.huibrain2.desktop

import androidx.room.execSQL
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import androidx.sqlite.execSQL
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.openDesktop
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopMigration {

    private const val TAG = "DesktopMigration"

    // 导入换库期间的标记文件：存在即意味着上次导入可能没走完。
    private const val MARKER = "import_in_progress"

    data class Inventory(val chats: Int, val documents: Int, val memories: Int, val bytes: Long) {
        /**
         * `bytes` is ignored here, so a file with a nonzero size but no chats, documents or
         * memories still counts as empty.
         */
        val isEmpty: Boolean get() = chats == 0 && documents == 0 && memories == 0
    }

    // 当前数据量清单。只读，不关库；哪一项读不出就按 0 算。
    suspend fun inventory(db: AppDatabase, dbFile: File): Inventory = withContext(Dispatchers.IO) {
        // Each count is caught on its own, so a missing table or a failing DAO gives 0 for that
        // field only. `bytes` is the main file's length and leaves out any `-wal` content.
        Inventory(
            chats = runCatching { db.chatEventDao().countAll() }.getOrDefault(0),
            documents = runCatching { db.knowledgeDocumentDao().getCount() }.getOrDefault(0),
            memories = runCatching { db.profileFactDao().getCount() }.getOrDefault(0),
            bytes = dbFile.length(),
        )
    }

    // VACUUM INTO 取独立快照，校验文件头后再复制到目标。主库连接不动。
    suspend fun exportTo(dbFile: File, target: File, workDir: File): String? =
        withContext(Dispatchers.IO) {
            workDir.mkdirs()
            // The timestamped name keeps each snapshot apart, and the `finally` block deletes it
            // whatever the outcome.
            val snap = File(workDir, "export_${System.currentTimeMillis()}.db")
            try {
                // SQLite's `VACUUM INTO` refuses a target that already exists and is not empty, so
                // any leftover file is removed first.
                snap.delete()
                BundledSQLiteDriver().open(dbFile.path).use { conn ->
                    conn.execSQL("PRAGMA busy_timeout = 5000")
                    conn.prepare("VACUUM INTO ?").use { st -> st.bindText(1, snap.path); st.step() }
                }
                // A non-null result from `checkHeader` is a failure message. The snapshot is
                // rejected before anything reaches `target`.
                val header = DesktopAppendImport.checkHeader(snap)
                if (header != null) {
                    FileLogger.e(TAG, "导出快照的文件头不对")
                    return@withContext "导出没能完成，请确认电脑剩余空间足够后重试。"
                }
                snap.copyTo(target, overwrite = true)
                null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not turned into a user-facing error string.
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "导出失败：${e.javaClass.simpleName}")
                "导出没能完成，请确认电脑剩余空间足够后重试。"
            } finally {
                snap.delete()
            }
        }

    // 发布/刷入前的三步验证：文件头 → quick_check（只读连接）→ 必需表齐全。
    fun verifyBackup(staged: File): String? {
        // A header failure returns `checkHeader`'s own message, and the file is never opened.
        DesktopAppendImport.checkHeader(staged)?.let { return it }
        return try {
            // 标志 1：只读打开
            BundledSQLiteDriver().open(staged.path, 1).use { conn ->
                val ok = conn.prepare("PRAGMA quick_check").use { st ->
                    st.step() && st.getText(0) == "ok"
                }
                val tables = conn.prepare("SELECT name FROM sqlite_master WHERE type = 'table'")
                    .use { st -> buildSet { while (st.step()) add(st.getText(0)) } }
                // Lists every required table missing from `sqlite_master`. Any entry fails the
                // check, even if `quick_check` passed.
                val missing = DesktopAppendImport.REQUIRED_TABLES.filterNot { it in tables }
                if (!ok || missing.isNotEmpty()) {
                    FileLogger.w(TAG, "备份自检不过或缺表：ok=$ok 缺=$missing")
                    "这份备份文件打不开，您原来的资料没有受到影响。"
                } else null
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "备份打不开：${e.javaClass.simpleName}")
            "这份备份文件打不开，您原来的资料没有受到影响。"
        }
    }

    // 换进来的库：读连接上做 quick_check，过了再数清单。
    // 返回的 Inventory 是新库的完整数量，不是增量。
    internal suspend fun verifiedInventory(db: AppDatabase, dbFile: File): Inventory {
        // Runs on the Room reader connection of the database just opened, so it checks the file as
        // Room sees it.
        val quick = db.useReaderConnection { conn ->
            conn.usePrepared("PRAGMA quick_check") { st -> st.step() && st.getText(0) == "ok" }
        }
        // A failure throws `IllegalStateException`, which the inner catch in `replace` handles
        // with a rollback.
        check(quick) { "换进来的库自检不过" }
        return Inventory(
            chats = db.chatEventDao().countAll(),
            documents = db.knowledgeDocumentDao().getCount(),
            memories = db.profileFactDao().getCount(),
            bytes = dbFile.length(),
        )
    }

    // 把备份拷到工作目录下的 incoming.db；拷不出返回 null。
    fun stage(backup: File, workDir: File): File? = runCatching {
        workDir.mkdirs()
        // The name is fixed, so each staging overwrites the previous one. `replace` deletes it
        // when done.
        File(workDir, "incoming.db").also { backup.copyTo(it, overwrite = true) }
    }.onFailure { FileLogger.w(TAG, "备份拷不出：${it.javaClass.simpleName}") }.getOrNull()

    sealed interface ReplaceResult {
        data class Done(val inventory: Inventory) : ReplaceResult {
            /**
             * The counts are the new database's full totals, taken from `verifiedInventory`.
             */
            val text: String
                get() = "对话 %1\$d 条、知识 %2\$d 份、记忆 %3\$d 条，全部导入。"
                    .format(inventory.chats, inventory.documents, inventory.memories)
        }
        data class Failed(val text: String) : ReplaceResult
    }

    internal fun marker(workDir: File) = File(workDir, MARKER)

    // 旧库的安放处：紧贴主库的同级文件。和主库（与 -wal/-shm/-journal 伴生文件）
    // 同在一个目录，rename 不会跨存储。
    internal fun backupOf(dbFile: File) = File(dbFile.parentFile, dbFile.name + ".bak")

    // 删掉主库的 -wal/-shm/-journal 伴生文件，删不掉就算了。
    internal fun clearSidecars(dbFile: File) {
        listOf("-wal", "-shm", "-journal").forEach { runCatching { File(dbFile.path + it).delete() } }
    }

    // 刷入：记标记 → 旧库改名 → 发布。失败就还原旧库。
    suspend fun replace(dbFile: File, staged: File, workDir: File): ReplaceResult =
        withContext(Dispatchers.IO) {
            val bak = backupOf(dbFile)
            workDir.mkdirs()
            val marker = marker(workDir)
            try {
                // Written before the rename, so a crash after the rename leaves marker plus
                // `.bak`, which `recoverIfInterrupted` restores.
                marker.writeText(System.currentTimeMillis().toString())
                // 旧库改名留底（同目录 rename）。
                if (dbFile.exists()) {
                    // Clears any old `.bak` so the rename has a free target.
                    bak.delete()
                    if (!dbFile.renameTo(bak)) {
                        // Nothing has moved yet, so the marker is withdrawn and the live database
                        // is untouched.
                        marker.delete()
                        return@withContext ReplaceResult.Failed("暂时动不了资料库，请稍后再试。")
                    }
                }
                // Stops the copied file from being paired with the old database's leftover WAL or
                // journal files.
                clearSidecars(dbFile)
                try {
                    staged.copyTo(dbFile, overwrite = true)
                    // Re-runs the full check on the final path, which catches damage from the copy
                    // itself.
                    check(verifyBackup(dbFile) == null) { "换进来的库核不过" }
                    val db = AppDatabase.openDesktop(dbFile)
                    val inv = verifiedInventory(db, dbFile)
                    clearScaffolding(db)
                    // Runs only after every check has passed, followed by deleting `.bak` and then
                    // the marker. A crash between those two steps leaves a marker without `.bak`,
                    // which recovery simply clears.
                    AppDatabase.closeAndClear()
                    backupOf(dbFile).delete()
                    marker.delete()
                    FileLogger.d(TAG, "整库导入完成：对话 ${inv.chats}、知识 ${inv.documents}、记忆 ${inv.memories}")
                    ReplaceResult.Done(inv)
                } catch (e: CancellationException) {
                    // 协程取消不吞：原地回滚，然后把取消继续传下去。
                    rollback(dbFile, backupOf(dbFile), marker)
                    throw e
                } catch (e: Exception) {
                    FileLogger.e(TAG, "整库导入失败，正在还原：${e.javaClass.simpleName}")
                    rollback(dbFile, backupOf(dbFile), marker)
                    ReplaceResult.Failed("这份备份文件打不开，您原来的资料没有受到影响。")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "整库导入出错：${e.javaClass.simpleName}")
                // Reached when writing the marker or renaming throws, which happens before the
                // inner block's rollback could apply.
                ReplaceResult.Failed("导入没能完成，您原来的资料没有受到影响。")
            } finally {
                // The staged copy is removed on every outcome, success included.
                staged.delete()
            }
        }

    // 脚手架表（feed_tasks/feed_pages）清掉，免得旧机的断点任务残留。
    // 所有 Throwable 都吞掉，失败只记日志，不引发回滚。
    internal suspend fun clearScaffolding(db: AppDatabase) {
        try {
            db.useWriterConnection { conn ->
                conn.execSQL("DELETE FROM feed_pages")
                conn.execSQL("DELETE FROM feed_tasks")
            }
        } catch (e: Throwable) {
            FileLogger.w(TAG, "清脚手架失败：${e.javaClass.simpleName}——旧机的断点任务可能残留")
        }
    }

    // 原地回滚：先关库，再删新库、把备份改回原名。
    // 标记只在还原成功（或本就没有备份）时才撤。
    internal fun rollback(dbFile: File, backup: File, marker: File) {
        runCatching {
            // The database is closed first so no open handle remains on the file about to be
            // deleted.
            AppDatabase.closeAndClear()
            clearSidecars(dbFile)
            dbFile.delete()
            // Counts as restored when there was no backup, for example when `dbFile` did not exist
            // before the import, since nothing was renamed.
            val restored = !backup.exists() || backup.renameTo(dbFile)
            if (restored) marker.delete()
            else FileLogger.e(TAG, "回滚时改名不成，碑留着待下次开机重试")
        }.onFailure { FileLogger.e(TAG, "回滚出错：${it.javaClass.simpleName}") }
    }

    // 看碑：碑在 + 备份在 = 上次刷到一半中断了，一律还原。
    // 碑在但备份没了 = 停在改名之前，原库没动，只消把碑撤掉。
    fun recoverIfInterrupted(dbFile: File, workDir: File) {
        val marker = marker(workDir)
        // No marker means the last import finished or never started, so there is nothing to do.
        if (!marker.exists()) return
        val bak = backupOf(dbFile)
        // Marker without `.bak` means the crash came between writing the marker and the rename.
        if (!bak.exists()) {
            FileLogger.d(TAG, "上次导入死在改名之前，原库未受影响")
            marker.delete()
            return
        }
        FileLogger.w(TAG, "上次导入没走完，正在还原原有资料")
        runCatching {
            // The half-imported file and its sidecars are removed so the rename back can take the
            // original name.
            dbFile.delete()
            clearSidecars(dbFile)
            if (bak.renameTo(dbFile)) {
                FileLogger.d(TAG, "原有资料已还原")
                marker.delete()
            } else FileLogger.e(TAG, "还原失败：备份文件改名不成，碑留着待下次开机重试")
        }.onFailure { FileLogger.e(TAG, "还原过程出错：${it.javaClass.simpleName}") }
    }
}

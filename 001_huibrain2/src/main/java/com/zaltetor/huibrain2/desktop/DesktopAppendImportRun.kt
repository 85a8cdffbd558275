/*
 * Appends a backup's data to the local database by checking the header, copying the backup to a
 * timestamped temp file and opening that copy with the bundled driver. It then confirms the copy
 * has every table in REQUIRED_TABLES and merges it through importDone on the writer connection.
 * Each caught failure becomes a Rejected result carrying a user-facing message instead of a thrown
 * exception. The nested finally blocks close the source connection before the temp file and its
 * -wal and -shm files are deleted.
 */
package com.zaltetor.huibrain2.desktop

import androidx.room.useWriterConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.REQUIRED_TABLES
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.Result
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.checkHeader
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.queryStrings
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 追加导入：把备份拷到临时文件，只读打开并校验表，再在本机库的写连接上合并；
 * 临时文件及其 -wal/-shm 无论成败都会删掉。
 */
suspend fun CoroutineScope.runImport(
    backup: File,
    workDir: File,
    db: AppDatabase,
    faultAfterRows: Int,
): Result {
    // A non-null message from checkHeader rejects the backup before anything is created on disk.
    checkHeader(backup)?.let { return Result.Rejected(it) }
    workDir.mkdirs()
    // The millisecond timestamp keeps file names apart between imports, and copying with overwrite
    // handles any name clash.
    val tmp = File(workDir, "append_import_${System.currentTimeMillis()}.db")
    try {
        try {
            // The driver only ever opens this copy, never the backup file itself.
            backup.copyTo(tmp, overwrite = true)
        } catch (e: Exception) {
            FileLogger.w("AppendImport", "备份拷不出：${e.javaClass.simpleName}")
            return Result.Rejected("这个文件读不出来，请确认它没有损坏，或重新拷贝一份。")
        }
        val src = try {
            // 1 = 只读打开
            BundledSQLiteDriver().open(tmp.path, 1)
        } catch (e: Exception) {
            FileLogger.w("AppendImport", "备份打不开：${e.javaClass.simpleName}")
            return Result.Rejected("这份备份文件打不开，您原来的资料没有受到影响。")
        }
        try {
            val tables = try {
                // Only the table names are needed here, and a failed read is reported the same way
                // as a file that cannot be opened.
                src.queryStrings("SELECT name FROM sqlite_master WHERE type = 'table'").toSet()
            } catch (e: Exception) {
                FileLogger.w("AppendImport", "备份读表失败：${e.javaClass.simpleName}")
                return Result.Rejected("这份备份文件打不开，您原来的资料没有受到影响。")
            }
            // If any required table is absent, the import is rejected before the local database is
            // touched.
            val missing = REQUIRED_TABLES.filterNot { it in tables }
            if (missing.isNotEmpty()) {
                FileLogger.w("AppendImport", "备份缺表：$missing")
                return Result.Rejected("这份备份文件打不开，您原来的资料没有受到影响。")
            }
            return try {
                // If importDone throws, its immediate transaction is rolled back, so this catch
                // only has to log and report.
                val done = db.useWriterConnection { conn -> conn.importDone(src, faultAfterRows) }
                FileLogger.d(
                    "AppendImport",
                    "追加导入完成：新增对话 ${done.newChats} 条、知识 ${done.newDocs} 份、记忆 ${done.newFacts} 条，跳过 ${done.skippedChats} 条；各表 ${done.rows}",
                )
                done
            } catch (e: Exception) {
                FileLogger.e("AppendImport", "追加导入中途失败，已整体回滚：${e.javaClass.simpleName} / ${e.message}")
                Result.Rejected("导入没能完成，您原来的资料没有受到影响。")
            }
        } finally {
            // The connection is closed before the outer finally, so the temp files are no longer
            // held open when they are deleted.
            src.close()
        }
    } finally {
        tmp.delete()
        File("${tmp.path}-wal").delete()
        File("${tmp.path}-shm").delete()
    }
}

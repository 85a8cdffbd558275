/*
 * Wipes local app data in two phases that are tied together by a marker file under paths.root.
 * begin records the request on disk and then clears the secrets. finish deletes the data, copies
 * any notice into its own file and removes the marker last. finishIfPending reruns finish on a
 * later start while the marker is still there. takeNotice hands the notice out once.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.desktop.DesktopLog
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.security.DesktopSecretBox
import java.io.File
import java.io.FileOutputStream

/**
 * 清空：
 *
 * • 把标记文件写进磁盘算"申请清空"。
 * • 标记还在时，[finishIfPending] 会接着把数据库和所有文件清掉，
 *   做完才删掉标记。
 */
object DesktopWipe {

    private const val TAG = "DesktopWipe"
    /**
     * The marker only has to exist to mean a wipe is pending. Its lines are optional flags.
     */
    private const val MARKER = "wipe_pending"
    private const val WITH_PROJECTS = "with_projects"
    private const val NOTICE_PREFIX = "notice="
    private const val NOTICE_FILE = "wipe_notice.txt"

    private fun marker(paths: DesktopPaths) = File(paths.root, MARKER)

    /**
     * 把标记写进磁盘（带 fsync），再清掉除设备 ID 以外的密钥。
     * [withProjects] 为真时，清空时连项目文件夹一起删；
     * [notice] 会在清空完成后留给 [takeNotice] 取出。
     */
    fun begin(
        paths: DesktopPaths,
        secrets: DesktopSecretBox,
        withProjects: Boolean = false,
        notice: String? = null,
    ) {
        paths.root.mkdirs()
        // For example, withProjects=true and notice="ok" give the content
        // "with_projects\nnotice=ok".
        val lines = listOfNotNull(
            if (withProjects) WITH_PROJECTS else null,
            notice?.let { NOTICE_PREFIX + it },
        )
        val out = FileOutputStream(marker(paths))
        out.use {
            if (lines.isEmpty()) {
                // With no flags a single byte is written. After trimming it matches neither flag.
                it.write(1)
            } else {
                it.write(lines.joinToString("\n").toByteArray())
            }
            // The sync runs before the secrets are cleared, so the request should survive a crash
            // that happens after the keys are gone.
            it.fd.sync()
        }
        secrets.clearAllExceptDeviceId()
    }

    private fun markerLines(paths: DesktopPaths): List<String> =
        runCatching {
            // A missing or unreadable marker yields an empty list, so no flag applies.
            marker(paths).readText().lines().map { it.trim() }
        }.getOrDefault(emptyList())

    private fun markerWantsProjects(paths: DesktopPaths): Boolean =
        WITH_PROJECTS in markerLines(paths)

    /**
     * 取并清掉上次清空的结果说明，没有说明就返回 null。
     */
    fun takeNotice(paths: DesktopPaths): String? {
        val f = File(paths.root, NOTICE_FILE)
        if (!f.isFile) return null
        val v = runCatching { f.readText().trim() }.getOrNull()
        // The file is deleted even when reading fails, so a notice is returned at most once.
        f.delete()
        return v?.ifEmpty { null }
    }

    /**
     * 删掉数据库、files 目录、[extraFiles] 和日志，清掉密钥，最后删标记。
     * 删不掉的只记日志，不会中断。
     *
     * @param extraFiles files 目录之外还要删的文件。
     * @param projectHome 项目文件夹，标记里带 with_projects 时才一起删。
     */
    fun finish(
        paths: DesktopPaths,
        secrets: DesktopSecretBox,
        extraFiles: List<File>,
        projectHome: File? = null,
    ) {
        // The project folder goes only while the marker still carries with_projects, so the marker
        // must not be removed before this call.
        if (projectHome != null && markerWantsProjects(paths) && projectHome.exists()) {
            if (!projectHome.deleteRecursively()) {
                FileLogger.w(TAG, "项目文件夹没删干净（可能有文件正被别的程序打开）")
            }
        }
        val db = paths.dbFile
        // The -wal, -shm and -journal names are the SQLite side files next to the database.
        for (f in listOf(
            db,
            File(db.path + "-wal"),
            File(db.path + "-shm"),
            File(db.path + "-journal"),
        )) {
            if (f.exists() && !f.delete()) {
                FileLogger.w(TAG, "资料库文件没删掉：" + f.name)
            }
        }
        // A missing files directory gives null and is skipped. Only its contents are removed.
        paths.filesDir.listFiles()?.forEach { f ->
            if (!f.deleteRecursively()) FileLogger.w(TAG, "files 下有一项没删干净")
        }
        extraFiles.forEach { f ->
            if (f.exists() && !f.delete()) FileLogger.w(TAG, "没删掉：" + f.name)
        }
        secrets.clearAllExceptDeviceId()
        DesktopLog.writer?.clearInOrder()
        // 标记里带说明的，写进说明文件留给 takeNotice 取出。
        markerLines(paths).firstNotNullOfOrNull { line ->
            line.takeIf { it.startsWith(NOTICE_PREFIX) }
                ?.removePrefix(NOTICE_PREFIX)
        }?.let { runCatching { File(paths.root, NOTICE_FILE).writeText(it) } }
        // The marker is removed last, so an interrupted run is redone by finishIfPending.
        marker(paths).delete()
    }

    /**
     * 上次清空留下了标记，就接着用 [finish] 做完并返回 true；没有标记返回 false。
     */
    fun finishIfPending(
        paths: DesktopPaths,
        secrets: DesktopSecretBox,
        extraFiles: List<File>,
        projectHome: File? = null,
    ): Boolean {
        if (!marker(paths).exists()) return false
        FileLogger.w(TAG, "上次清空没做完，接着清")
        finish(paths, secrets, extraFiles, projectHome)
        return true
    }
}

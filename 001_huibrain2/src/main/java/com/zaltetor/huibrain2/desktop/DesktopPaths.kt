/*
 * Lays out the desktop data directories under one root. Each directory getter builds a new File
 * and calls mkdirs on every access. dbFile creates its db folder through dbDir but never the file
 * itself, and secretsFile creates nothing.
 */
package com.zaltetor.huibrain2.desktop

import java.io.File

/**
 * 桌面端路径收口。Windows 下一切进用户目录的 `AppData\Roaming\huibrain2`。
 */
class DesktopPaths(val root: File) {
    val dbDir: File get() = File(root, "db").also { it.mkdirs() }
    val dbFile: File get() = File(dbDir, "huibrain2_memory.db")

    /** 导出落点等居民文件区。 */
    val filesDir: File get() = File(root, "files").also { it.mkdirs() }

    /** 导出包落点（日志在 root 下的 logs/）。 */
    val exportDir: File get() = File(filesDir, "share/exports").also { it.mkdirs() }
    val logsDir: File get() = File(root, "logs").also { it.mkdirs() }
    val secretsFile: File get() = File(root, "secrets.dat")

    companion object {
        /** 桌面默认：%APPDATA%\huibrain2；没有 APPDATA 环境（非 Windows）退到用户目录下。 */
        fun default(): DesktopPaths {
            // A blank APPDATA counts as missing, so the fallback is a hidden .huibrain2 folder in
            // user.home.
            val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
            val root =
                if (appData != null) File(appData, "huibrain2")
                else File(System.getProperty("user.home"), ".huibrain2")
            root.mkdirs()
            return DesktopPaths(root)
        }
    }
}

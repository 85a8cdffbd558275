/*
 * Copies a backup into the migration work directory and verifies the staged copy.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktop.DesktopMigration
import com.zaltetor.huibrain2.desktopapp.AppGraph
import java.io.File

/** 复制备份 → 自检；自检不过就删。[(staged, unreadable-reason|null)]。*/
internal fun stageMigrationBackup(file: File, g: AppGraph): Pair<File?, String?> {
    val st = DesktopMigration.stage(file, migrationWorkDir(g))
        ?: return null to "这个文件读不出来，请确认它没有损坏，或重新拷贝一份。"
    val e = DesktopMigration.verifyBackup(st)
    // A copy that fails verification is removed from the work directory, and e goes back as the
    // reason.
    if (e != null) st.delete()
    return st to e
}

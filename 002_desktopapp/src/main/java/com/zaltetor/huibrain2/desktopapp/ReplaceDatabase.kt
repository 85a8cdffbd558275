/*
 * Swaps the live database for a staged import file. The current graph is closed and detached from
 * the holder, then the file replacement runs, its message lands in afterSwap, and swapping is
 * cleared last.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktop.DesktopMigration
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.desktopapp.ui.migrationWorkDir
import java.io.File

/**
 * 迁移导入"替换为导入数据库"：关旧库 → 清空图 → 替换 → afterSwap 给结果文案，最后清除 swapping。
 */
internal suspend fun replaceDatabase(
    g: AppGraph,
    holder: GraphHolder,
    paths: DesktopPaths,
    staged: File,
    afterSwap: MutableState<String?>,
    swapping: MutableState<String?>,
) {
    g.close()
    holder.graph = null
    when (val r = DesktopMigration.replace(paths.dbFile, staged, migrationWorkDir(paths.root))) {
        is DesktopMigration.ReplaceResult.Done -> afterSwap.value = r.text
        is DesktopMigration.ReplaceResult.Failed -> afterSwap.value = "⚠️ ${r.text}"
    }
    // If replace throws, this line is skipped, so swapping stays set and holder.graph stays null.
    swapping.value = null
}

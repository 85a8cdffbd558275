package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktop.DesktopMigration
import com.zaltetor.huibrain2.desktopapp.AppGraph
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 迁移页「导入」动作的无参引用。 */
private class MigrationImportAction(
    private val scope: CoroutineScope,
    private val g: AppGraph,
    private val onWholeImport: (File) -> Unit,
    private val working: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val askOverwrite: MutableState<Pair<File, DesktopMigration.Inventory>?>,
) : () -> Unit {
    /**
     * Each call forwards all captured values, including the nullable askOverwrite holder and
     * onWholeImport, to importBackup.
     */
    override fun invoke() = importBackup(scope, g, onWholeImport, working, status, askOverwrite)
}

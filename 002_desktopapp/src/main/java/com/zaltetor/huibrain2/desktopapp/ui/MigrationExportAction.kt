package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import kotlinx.coroutines.CoroutineScope

/** 迁移页「导出」动作的无参引用。 */
private class MigrationExportAction(
    private val scope: CoroutineScope,
    private val g: AppGraph,
    private val working: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards the captured scope, graph and state holders to export.
     */
    override fun invoke() = export(scope, g, working, status)
}

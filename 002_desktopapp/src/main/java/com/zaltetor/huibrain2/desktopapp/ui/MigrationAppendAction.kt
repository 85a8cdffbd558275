package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import kotlinx.coroutines.CoroutineScope

/** 迁移页「追加」动作的无参引用。 */
private class MigrationAppendAction(
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val g: AppGraph,
    private val reload: MutableIntState,
) : () -> Unit {
    /**
     * Each call forwards the values captured at construction to migrationPageAppend, with the
     * same argument order.
     */
    override fun invoke() = append(scope, working, status, g, reload)
}

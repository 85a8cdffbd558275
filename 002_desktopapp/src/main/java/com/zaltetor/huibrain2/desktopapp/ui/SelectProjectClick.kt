/*
 * A click handler object that, when invoked, writes its row's project into the shared selection
 * state.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.Project

/** 单击选中该行的项目 */
internal class SelectProjectClick(
    private val r: ProjectRow,
    private val selected: MutableState<Project?>,
) : () -> Unit {
    override operator fun invoke() {
        selected.value = r.p
    }
}

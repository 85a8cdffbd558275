/*
 * Turns each ProjectRow into one lazy-list table row, with a 380 dp name cell and a cell holding
 * timeOf(modified). A click is handled by a PickerEnterAction built from g, the row and onClose.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project

/** 项目表格里的各行：名称和修改时间，当前项目标成选中，点一行就选它。 */
internal fun LazyListScope.projectPickerItems(
    rows: List<ProjectRow>,
    g: AppGraph,
    onClose: () -> Unit,
    current: MutableState<Project?>,
) {
    items(rows) { r ->
        val cells = listOf(r.p.name to 380.dp, timeOf(r.modified) to 0.dp)
        // Reading current.value during composition makes each row recompose when the current
        // project changes, so only the matching row stays marked.
        val selected = current.value == r.p
        TableRow(
            cells,
            selected,
            remember(g, r, onClose) { PickerEnterAction(g, r, onClose) },
        )
    }
}

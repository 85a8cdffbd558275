/*
 * Item content for the project manage list: it picks the row by index from the captured list and
 * writes a clicked row's project into the shared selection state.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.Project

// 项目管理表中的一行：名称、修改时间、文件夹路径三列，并标出是否选中。
internal class ProjectManageItemRow(
    private val items: List<ProjectRow>,
    private val selected: MutableState<Project?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        TableRow(
            cols = listOf(
                r.p.name to 220.dp,
                timeOf(r.modified) to 190.dp,
                r.p.dir.path to 0.dp,
            ),
            selected = selected.value == r.p,
            onClick = remember(r) { SelectProjectClick(r, selected) },
        )
    }
}

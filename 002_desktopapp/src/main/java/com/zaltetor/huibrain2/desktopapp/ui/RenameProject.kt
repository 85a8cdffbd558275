/*
 * Runs the rename on the IO dispatcher, then branches on the store's three outcomes back on the
 * caller's context and updates the dialog state, the open project and the selection.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程上改名；成了就关掉对话框、跟上新项目并选中它；
// 重名时只提示、对话框留着，失败时关掉对话框再提示。
internal suspend fun renameProject(
    g: AppGraph,
    p: Project,
    name: String,
    dialog: MutableState<String?>,
    selected: MutableState<Project?>,
) {
    when (val got = withContext(Dispatchers.IO) { g.projects.rename(p, name) }) {
        is ProjectStore.Outcome.Done -> {
            dialog.value = null
            // followProject receives both the old and the renamed project before the selection
            // switches to the new one.
            followProject(g, p, got.project)
            selected.value = got.project
        }
        // 新名字会通向一个已经存在的项目
        ProjectStore.Outcome.NameTaken -> tellUser(g, "已有同名项目，请换一个名字。")
        ProjectStore.Outcome.Failed -> {
            dialog.value = null
            tellUser(g, "重命名没能完成，项目文件夹还是原来的名字。")
        }
    }
}

/*
 * Runs the store delete on the IO dispatcher, then updates selection and the open project on the
 * caller's context using the result.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程上把项目移进回收站；成了就清掉选中，没成就告诉用户。
internal suspend fun moveProjectToTrash(
    g: AppGraph,
    p: Project,
    selected: MutableState<Project?>,
) {
    val moved = withContext(Dispatchers.IO) { g.projects.delete(p) }
    if (moved) {
        // 删的正是当前打开的项目时，退出它并说明一声。
        selected.value = null
        // Compared by equality, so any project equal to p counts as the open one.
        if (g.currentProject.value == p) {
            g.enterProject(null)
            tellUser(g, ProjectTexts.projectGone(p.name))
        }
    } else {
        tellUser(g, "没能移进回收站，项目文件夹还在原处。")
    }
}

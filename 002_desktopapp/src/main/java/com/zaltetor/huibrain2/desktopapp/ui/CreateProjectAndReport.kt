/*
 * Creates a project by name on the IO dispatcher and maps each outcome onto the name dialog and
 * selection state.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore

/** 成功时关闭弹窗并选中新项目；重名时保留弹窗并提示；失败时关闭弹窗并提示 */
internal suspend fun createProjectAndReport(
    g: AppGraph,
    name: String,
    dialog: MutableState<String?>,
    selected: MutableState<Project?>,
) {
    when (val res = createProjectOnIo(g, name)) {
        is ProjectStore.Outcome.Done -> {
            // Setting the dialog state to null closes the dialog before the new project is
            // selected.
            dialog.value = null
            selected.value = res.project
        }

        // The dialog stays open so the user can change the name and try again.
        ProjectStore.Outcome.NameTaken ->
            tell(g, "已有同名项目，请换一个名字。")

        // A failure closes the dialog and leaves the selection unchanged.
        ProjectStore.Outcome.Failed -> {
            dialog.value = null
            tell(g, "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！")
        }
    }
}

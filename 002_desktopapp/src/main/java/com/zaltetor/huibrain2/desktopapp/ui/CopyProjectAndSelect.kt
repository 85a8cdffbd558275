/*
 * Copies a project on the IO dispatcher and selects the copy on success; any other outcome keeps
 * the current selection and shows a message.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore

/** 复制项目并选中新项目；失败弹窗 */
internal suspend fun copyProjectAndSelect(g: AppGraph, src: Project, selected: MutableState<Project?>) {
    when (val res = copyProjectOnIo(g, src)) {
        is ProjectStore.Outcome.Done -> selected.value = res.project
        else -> tell(g, "复制没能完成，原来的项目没有受到影响。")
    }
}

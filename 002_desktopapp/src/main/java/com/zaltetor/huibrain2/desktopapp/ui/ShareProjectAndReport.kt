/*
 * Shares a project to a target file; a false result shows a message, and the selection stays
 * untouched.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import java.io.File

/** 分享项目：失败弹窗，不动选中项目 */
internal suspend fun shareProjectAndReport(g: AppGraph, p: Project, target: File) {
    val ok = shareProjectOnIo(g, p, target)
    if (!ok) tell(g, "复制没能完成，原来的项目没有受到影响。")
}

package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------- 公共小组件 ----------

private data class Row3(val project: Project, val modifiedAt: Long)

// 读一次目录 + 各项目最近修改时间（串行 IO，放后台）。
private suspend fun loadRows(g: AppGraph): List<Row3> = withContext(Dispatchers.IO) {
    /**
     * One modifiedAt call per project, in list order.
     */
    g.projects.list().map { p -> Row3(p, ProjectStore.modifiedAt(p)) }
}

/**
 * Zero or negative times render as an empty string, so the row shows no time instead of the 1970
 * epoch.
 */
private fun timeOf(t: Long): String =
    if (t <= 0) "" else SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(Date(t))

// ---------- 项目页 ----------

// 「进入/打开项目」的单一分支：目录被外部删掉时不进入项目，只在页内留提示文案。
internal fun enterOrTell(g: AppGraph, p: Project) {
    // Checked at click time, since the folder may be deleted after the list was loaded.
    if (p.exists()) g.enterProject(p)
    else g.userNotice.cell.set(ProjectTexts.folderMissing(p.name))
}

package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.Project

/** 一行表格：项目 + 修改时间。 */
internal data class ProjectRow(val p: Project, val modified: Long)

package com.zaltetor.huibrain2.desktopapp.ui

import java.io.File

/** 项目文件：[top] 文件列表与总数 [count]。 */
class ProjectFiles(val top: List<File>, val count: Int)

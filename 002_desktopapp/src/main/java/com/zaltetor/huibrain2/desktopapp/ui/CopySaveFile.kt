package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import java.io.File

/** 把已存档的 PDF 拷到用户选的路径。 */
internal fun copySaveFile(f: File, dst: File): Boolean =
    DesktopFiles.copyTo(f, dst)

package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import java.io.File

/** 把导出的回答 PDF 拷到用户选的路径。 */
internal fun copyPdfFile(pdf: File, dst: File): Boolean =
    DesktopFiles.copyTo(pdf, dst)

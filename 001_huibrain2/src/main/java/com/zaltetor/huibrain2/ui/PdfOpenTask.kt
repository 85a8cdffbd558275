/*
 * Opens each referenced PDF in list order and pairs it with its file name, or a fixed label if
 * there is none, and with a nullable open result.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.core.platform.SourceRef

/**
 * 打开各 PDF 的任务：每个 uri 对应（uri、文件名、打开结果）。
 */
class PdfOpenTask(
    private val uris: List<SourceRef>,
    private val desk: AttachmentDesk,
) {
    suspend operator fun invoke(): List<Triple<SourceRef, String, SourceReader.PdfOpen?>> =
        uris.map { uri ->
            val name = desk.source.fileName(uri) ?: "所选文件"
            Triple(uri, name, desk.source.pdfOpen(uri))
        }
}

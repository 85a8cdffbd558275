/*
 * Adds picked images, PDFs and documents to the chat attachments through attachmentDesk. When both
 * images and PDFs are picked, it first checks the combined page total and may reject the whole
 * pick. Otherwise documents, then images, then PDFs are handed over.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.ui.AttachmentDesk
import com.zaltetor.huibrain2.utils.DesktopSourceReader
import com.zaltetor.huibrain2.utils.FileRef
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 桌面对话的附件接入：挑图/文档/PDF 后先检查 "图片+PDF" 的 30 页联合上限（超限不入，只给一句提示），
 * 再把文档一次性、图片/PDF 各整批交给中心台。
 */
suspend fun AppGraph.attachFiles(
    images: List<File>,
    pdfs: List<File>,
    docs: List<File>,
    enableThinking: Boolean,
) {
    // 图片+PDF 联合 30 页上限：数页数在 IO 线程跑，不堵 UI 主线程；单个超 30 页的 PDF 不计入
    if (images.isNotEmpty() && pdfs.isNotEmpty()) {
        // The page check runs only when both images and PDFs are picked, so picking only one kind
        // skips it.
        val pdfPages = withContext(Dispatchers.IO) {
            pdfs.sumOf { f ->
                when (val o = DesktopSourceReader.pdfOpen(FileRef(f))) {
                    is SourceReader.PdfOpen.Ready -> if (o.pageCount > AttachmentDesk.ATTACH_PAGE_LIMIT) 0 else o.pageCount
                    SourceReader.PdfOpen.CannotOpen -> 0
                }
            }
        }
        val used = AttachmentDesk.usedPages(attachments.state.value)
        // Each image counts as one page. For example, with 10 pages already used, 5 images and a
        // 20-page PDF give 35, which is over the 30-page limit.
        if (used + images.size + pdfPages > AttachmentDesk.ATTACH_PAGE_LIMIT) {
            // Returning here also drops the picked documents, not just the images and PDFs.
            userNotice.cell.set("对不起，您选择的文档总页数已超限。"); return
        }
    }
    // 文档：一次性交给中心台
    if (docs.isNotEmpty()) {
        attachmentDesk.attachDocuments(docs.map { FileRef(it) }, docs.map(DesktopFiles::mimeOf))
    }
    if (images.isNotEmpty()) attachmentDesk.attachImages(images.map { FileRef(it) }, enableThinking)
    if (pdfs.isNotEmpty()) attachmentDesk.attachPdfs(pdfs.map { FileRef(it) }, enableThinking)
}

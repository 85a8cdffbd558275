/*
 * Fetches one PDF page as JPEG bytes from the desk's source, given a source reference and page
 * index.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef

/**
 * 取一页的 JPEG 字节（IO 线程）。
 * 单页渲染失败返 null。
 */
class PageJpegFetch(
    private val desk: AttachmentDesk,
    private val uri: SourceRef,
    private val index: Int,
) {
    suspend operator fun invoke(): ByteArray? =
        desk.source.pdfPageJpeg(uri, index)
}

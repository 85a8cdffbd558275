/*
 * Gets page index of the PDF as JPEG bytes from pipeline.source; null makes RecognizePdfPage store
 * null text.
 */
package com.zaltetor.huibrain2.data

import java.io.File

/**
 * 把 PDF 的一页渲染成 JPEG 字节。
 */
internal class RecognizePdfBytes(
    private val pipeline: FeedPipeline,
    private val file: File,
    private val index: Int,
) {
    suspend operator fun invoke(): ByteArray? = pipeline.source.pdfPageJpeg(pipeline.refOf(file), index)
}

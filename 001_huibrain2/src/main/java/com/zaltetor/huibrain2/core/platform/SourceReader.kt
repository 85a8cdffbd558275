package com.zaltetor.huibrain2.core.platform

import java.io.InputStream

/**
 * 平台相关的源字节/流读取与渲染。
 */
interface SourceReader {
    /** 源文件名；取不到返回 null。 */
    fun fileName(ref: SourceRef): String?

    /** 打开源字节输入流（调用方负责 close）。 */
    fun openStream(ref: SourceRef): InputStream?

    /** 按长边上限 [maxEdge] 读为 JPEG。null = 打不开/图像不可读。
     *  默认 null：无单字节出口的源走 [pdfPageJpeg]。 */
    fun jpeg(ref: SourceRef, maxEdge: Int): ByteArray? = null

    /**
     * Result of pdfOpen: Ready carries the total page count, so valid pdfPageJpeg indexes run from
     * 0 to pageCount - 1.
     */
    sealed class PdfOpen {
        data class Ready(val pageCount: Int) : PdfOpen()
        object CannotOpen : PdfOpen()
    }

    /** 打开 PDF 源取总页数；打不开返回 CannotOpen */
    fun pdfOpen(ref: SourceRef): PdfOpen

    /** 渲染 PDF 第 [index](0-based) 页为 JPEG（倍率见 [RasterRules.pdfScaleFor]）。null = 页解析/光栅失败。 */
    fun pdfPageJpeg(ref: SourceRef, index: Int): ByteArray?

    /** 读为送审用 JPEG。null = 不可读。 */
    fun visionJpeg(ref: SourceRef): ByteArray?
}

/*
 * Exports report text, charts and images into one PDF. The Markdown is split into blocks and the
 * images are measured first. Paginator then lays these out with the same painter that later draws
 * them. Each laid-out page becomes a PDPage of its own size and is painted through a PdfCanvas
 * that is closed before the next page starts. Any exception is logged, and export returns null.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger

import java.io.File

import javax.imageio.ImageIO

import kotlin.io.use

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle

/**
 * 报告导出为 PDF：Paginator 分页，DesktopPdfPainter 用 PDFBox 逐页绘制，中文嵌微软雅黑。
 */
object DesktopPdfExporter {
    private const val TAG = "DesktopPdfExporter"
    /** A4 正文字号（pt）。 */
    const val A4_BODY_PT = 12f
    val PAPER: PdfPaper = PdfLayout.a4(A4_BODY_PT)

    fun export(
        exportDir: File,
        markdown: String,
        charts: List<ChartSpec>,
        fileName: String,
        paper: PdfPaper = PAPER,
        images: List<File> = emptyList(),
    ): File? = try {
        // Without the font nothing is created or written.
        if (!DesktopPdfFonts.available()) {
            FileLogger.e(TAG, "导出失败：系统里找不到微软雅黑")
            null
        } else {
            exportDir.mkdirs()
            // The output is exportDir/fileName.pdf, so "report" gives report.pdf.
            val out = File(exportDir, "$fileName.pdf")
            val painter = DesktopPdfPainter(paper)
            // Images that cannot be measured map to null and are dropped, so Paginator never sees
            // them.
            val pages = Paginator(painter, paper).layout(
                MarkdownTableParser.split(markdown), charts, images.mapNotNull(::imageItem),
            )
            PDDocument().use { doc ->
                val names = DesktopPdfFonts.Embedded(doc)
                pages.forEachIndexed { i, page ->
                    val pd = PDPage(PDRectangle(page.widthPt.toFloat(), page.heightPt.toFloat()))
                    doc.addPage(pd)
                    PdfCanvas(doc, pd, names).use { canvas ->
                        painter.drawPage(canvas, page, i + 1, pages.size)
                    }
                }
                doc.save(out)
            }
            FileLogger.d(TAG, "导出完成：${pages.size} 页")
            out
        }
    } catch (e: Exception) {
        FileLogger.e(TAG, "导出失败：${e.javaClass.simpleName} / ${e.message}")
        null
    }

    /** 量不出大小的图片记一条警告，PDF 里略过。 */
    private fun imageItem(f: File): Paginator.Item.Image? = try {
        ImageIO.createImageInputStream(f).use { iis ->
            val r = ImageIO.getImageReaders(iis).next()
            try {
                r.input = iis
                // The size recorded is the pixel width and height of the first image in the file.
                Paginator.Item.Image(f.absolutePath, r.getWidth(0), r.getHeight(0))
            } finally {
                r.dispose()
            }
        }
    } catch (e: Exception) {
        FileLogger.w(TAG, "图片量不出大小，PDF 里略过：${f.name} / ${e.javaClass.simpleName}")
        null
    }

    /** 交给 PdfLayout.sweep 清理导出目录。 */
    fun sweep(exportDir: File) {
        PdfLayout.sweep(exportDir)
    }
}

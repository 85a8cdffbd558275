/*
 * Draws shapes, lines, images and text onto a single PDFBox page content stream, taking top-left,
 * y-down coordinates. The constructor opens the stream and applies a y-flip once. Each drawing
 * call after that wraps its colour, alpha and line settings in save/restore, so no setting carries
 * over to the next call. Shapes are written through path(), and text is split into runs by the
 * font DesktopPdfFonts picks for each code point. Call close() when drawing is finished.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartTheme
import com.zaltetor.huibrain2.core.log.FileLogger

import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Line2D
import java.awt.geom.PathIterator
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.util.Matrix

/**
 * 画到 PDFBox 内容流的画布。所有图形按左上原点、y 向下的坐标作为输入，
 * 内部通过整页翻转矩阵映射到 PDF 用户空间（左下原点、y 向上）。
 */
internal class PdfCanvas(
    private val doc: PDDocument,
    page: PDPage,
    private val fonts: DesktopPdfFonts.Embedded,
) : AutoCloseable {

    private val cs = PDPageContentStream(doc, page)
    /**
     * Alpha states are cached by opacity in thousandths, so repeated calls with the same alpha
     * reuse one ExtGState instead of adding a new one each time.
     */
    private val alphaStates = HashMap<Int, PDExtendedGraphicsState>()

    init {
        // 翻转 y 轴：(x, y↓) -> PDF (x, H - y)。
        cs.transform(Matrix(1f, 0f, 0f, -1f, 0f, page.mediaBox.height))
    }

    override fun close() = cs.close()

    /**
     * The alpha byte of argb is ignored; transparency only comes from alpha(). Example: 0xFF3366CC
     * gives r=0.2, g=0.4, b=0.8.
     */
    private fun color(argb: Int, fill: Boolean) {
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        if (fill) cs.setNonStrokingColor(r, g, b) else cs.setStrokingColor(r, g, b)
    }

    private fun alpha(a: Float) {
        // Values are clamped and truncated to thousandths: 0.4567 gives key 456, and 1.5 gives
        // 1000.
        val key = (a.coerceIn(0f, 1f) * 1000).toInt()
        val gs = alphaStates.getOrPut(key) {
            PDExtendedGraphicsState().apply {
                nonStrokingAlphaConstant = key / 1000f
                strokingAlphaConstant = key / 1000f
            }
        }
        cs.setGraphicsStateParameters(gs)
    }

    /** 把 java.awt.Shape 的路径段写进内容流（二次贝塞尔转为等价三次）。 */
    private fun path(shape: Shape) {
        val it = shape.getPathIterator(null)
        val c = FloatArray(6)
        // lx and ly hold the current point, which the quadratic conversion needs as its start
        // point.
        var lx = 0f; var ly = 0f
        while (!it.isDone) {
            when (it.currentSegment(c)) {
                PathIterator.SEG_MOVETO -> { cs.moveTo(c[0], c[1]); lx = c[0]; ly = c[1] }
                PathIterator.SEG_LINETO -> { cs.lineTo(c[0], c[1]); lx = c[0]; ly = c[1] }
                PathIterator.SEG_QUADTO -> {
                    // Each cubic control point lies 2/3 of the way from an endpoint toward the
                    // quadratic control. Example: start (0,0), control (3,3), end (6,0) gives
                    // (2,2) and (4,2).
                    val cx1 = lx + 2f / 3f * (c[0] - lx)
                    val cy1 = ly + 2f / 3f * (c[1] - ly)
                    val cx2 = c[2] + 2f / 3f * (c[0] - c[2])
                    val cy2 = c[3] + 2f / 3f * (c[1] - c[3])
                    cs.curveTo(cx1, cy1, cx2, cy2, c[2], c[3])
                    lx = c[2]; ly = c[3]
                }
                PathIterator.SEG_CUBICTO -> {
                    cs.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); lx = c[4]; ly = c[5]
                }
                PathIterator.SEG_CLOSE -> cs.closePath()
            }
            it.next()
        }
    }

    fun fill(shape: Shape, argb: Int, alpha: Float = 1f) {
        cs.saveGraphicsState()
        // Alpha is only set below 1; the restore afterwards returns later drawing to full opacity.
        if (alpha < 1f) alpha(alpha)
        color(argb, true)
        path(shape)
        cs.fill()
        cs.restoreGraphicsState()
    }

    fun fillRect(x: Float, y: Float, w: Float, h: Float, argb: Int, alpha: Float = 1f) =
        fill(Rectangle2D.Float(x, y, w, h), argb, alpha)

    fun stroke(shape: Shape, argb: Int, width: Float) {
        cs.saveGraphicsState()
        color(argb, false)
        cs.setLineWidth(width)
        // In PDF, 0 means butt caps and miter joins.
        cs.setLineCapStyle(0)
        cs.setLineJoinStyle(0)
        path(shape)
        cs.stroke()
        cs.restoreGraphicsState()
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, argb: Int, width: Float) =
        stroke(Line2D.Float(x1, y1, x2, y2), argb, width)

    /** 把 AWT 图像画进 (x,y,w,h)（y 向下坐标）。带 alpha 时整图用无损编码保证透明不丢，否则用 JPEG。 */
    fun image(bi: BufferedImage, x: Float, y: Float, w: Float, h: Float) {
        // Each call creates and embeds a new image object, so drawing the same picture twice
        // stores it twice.
        val img = if (bi.colorModel.hasAlpha()) {
            LosslessFactory.createFromImage(doc, bi)
        } else {
            JPEGFactory.createFromImage(doc, bi, 0.9f)
        }
        // drawImage 画到单位正方形，映射到 (x,y,w,h)：底边 = 原点 + (0,h)，顶边其后 (0,-h)。
        cs.drawImage(img, Matrix(w, 0f, 0f, -h, x, y + h))
    }

    /**
     * 在 (x, baseline)（y 向下坐标的基线）绘字，返回字宽。按码点切段，换字体时另起一段；
     * 各字体都没有的字画成方块。[transform] 先作用于文字。
     */
    fun text(
        s: String,
        x: Float,
        baseline: Float,
        face: FontFace,
        size: Float,
        argb: Int,
        transform: AffineTransform? = null,
    ): Float {
        // The pen advances by the original code points' advances, even where a placeholder glyph
        // is drawn. The return value is the total width.
        var pen = x
        cs.saveGraphicsState()
        color(argb, true)
        var i = 0
        while (i < s.length) {
            val cp0 = s.codePointAt(i)
            val f0 = DesktopPdfFonts.fontFor(cp0, face)
            val run = StringBuilder()
            var runW = 0f
            var j = i
            while (j < s.length) {
                val cp = s.codePointAt(j)
                // Fonts are compared by identity, so a run breaks when the font object changes.
                // Code points with no font (null) group together into one run.
                if (DesktopPdfFonts.fontFor(cp, face) !== f0) break
                run.appendCodePoint(if (f0 == null) DesktopPdfFonts.MISSING else cp)
                runW += DesktopPdfFonts.advance(cp, face, size)
                j += Character.charCount(cp)
            }
            // If no font has the MISSING glyph either, the run is not drawn but its width still
            // moves the pen.
            val ttf = f0 ?: DesktopPdfFonts.fontFor(DesktopPdfFonts.MISSING, face)
            if (f0 == null) {
                FileLogger.w(TAG, "有 ${run.codePointCount(0, run.length)} 个字各字体都没有，画成方块")
            }
            if (ttf != null) {
                // 先套 transform，再平移到笔位与基线，最后翻回 y 让字形正立。
                val m = AffineTransform()
                if (transform != null) m.concatenate(transform)
                m.translate(pen.toDouble(), baseline.toDouble())
                // Points are mapped by the scale first, then the translation, then transform.
                // transform therefore acts in page coordinates about the page origin, not about
                // the pen.
                m.scale(1.0, -1.0)
                cs.beginText()
                cs.setFont(fonts.of(ttf), size)
                cs.setTextMatrix(Matrix(m))
                cs.showText(run.toString())
                cs.endText()
            }
            pen += runW
            i = j
        }
        cs.restoreGraphicsState()
        return pen - x
    }

    companion object {
        private const val TAG = "DesktopPdfExporter"

        /** 十六进制颜色串 -> ARGB 整数。 */
        fun argb(hex: String): Int = ChartTheme.argb(hex)
    }
}

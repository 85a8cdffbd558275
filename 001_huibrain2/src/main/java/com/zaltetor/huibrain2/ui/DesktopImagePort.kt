/*
 * Desktop image port built on Java2D and ImageIO. It reads image sizes, recolours and crops
 * encoded images, and turns chart specs into PNG bytes. Both chart entry points pick a point size
 * and hand it to renderToPng. renderToPng lays the spec out with ChartLayout, using the lazily
 * built paper pens, and paints the ops at double resolution. Every image it produces is encoded by
 * png. bounds and renderToPng catch exceptions and return a fallback value instead.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartLayout
import com.zaltetor.huibrain2.core.chart.ChartRaster
import com.zaltetor.huibrain2.core.chart.ChartStyles
import com.zaltetor.huibrain2.core.chart.ChartTheme
import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.ImagePort

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import javax.imageio.ImageIO

import kotlin.io.use

object DesktopImagePort : ImagePort {
    private const val TAG = "PptChartRenderer"

    // 报告图表用纸面风格的画笔（线宽 15f），懒建一次后复用。
    private val paperPens: Java2DPens by lazy { Java2DPens(ChartStyles.paperStyle(15f)) }

    // 解不开或读不出尺寸时返回 (-1, -1)。
    override fun bounds(bytes: ByteArray): Pair<Int, Int> = try {
        // The first reader ImageIO finds for the stream decides the format. With no reader, the
        // lambda yields (-1, -1).
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { iis ->
            val reader = ImageIO.getImageReaders(iis).asSequence().firstOrNull()
                ?: return@use -1 to -1
            try {
                reader.input = iis
                reader.getWidth(0) to reader.getHeight(0)
            } finally {
                // dispose runs whether or not reading the size succeeds, so the reader is always
                // released.
                reader.dispose()
            }
        }
    } catch (e: Exception) {
        -1 to -1
    }

    // 保留原图 alpha，整幅糊成 rgbHex 单色。
    override fun tint(src: ByteArray, rgbHex: String): ByteArray? {
        val img = ImageIO.read(ByteArrayInputStream(src)) ?: return null
        // Masking drops the alpha of the parsed colour, so only its RGB is OR-ed with each pixel's
        // own alpha. For example, pixel 0x80123456 with "FF0000" becomes 0x80FF0000.
        val rgb = ChartTheme.argb("#$rgbHex") and 0x00FFFFFF
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            out.setRGB(x, y, (((img.getRGB(x, y) ushr 24) and 0xFF) shl 24) or rgb)
        }
        return png(out)
    }

    override fun crop(src: ByteArray, x: Int, y: Int, w: Int, h: Int): ByteArray? {
        val img = ImageIO.read(ByteArrayInputStream(src)) ?: return null
        // getSubimage shares the source raster, so png encodes only the w×h region that starts at
        // (x, y).
        return png(img.getSubimage(x, y, w, h))
    }

    // 窄版 640×546，宽版 830×352（pt）。
    override fun chartPng(spec: ChartSpec, narrow: Boolean): ByteArray? =
        renderToPng(spec, if (narrow) 640f else 830f, if (narrow) 546f else 352f)

    // 按给定宽度和图表的自然高度出图。
    override fun chartPngNatural(spec: ChartSpec, widthPt: Float): ByteArray? =
        renderToPng(spec, widthPt, ChartRaster.naturalCanvasHeight(spec, widthPt, paperPens.chartStyle, paperPens))

    fun renderToPng(spec: ChartSpec, baseW: Float, baseH: Float): ByteArray? = try {
        // The canvas is twice the point size. The wide 830×352 chart becomes a 1660×704 pixel
        // image.
        val (w, h) = (baseW * 2f).toInt() to (baseH * 2f).toInt()
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try {
            Java2DPens.hints(g)
            g.color = Color.WHITE
            g.fillRect(0, 0, w, h)
            // Scaling after the white fill lets layout and painting work in points while still
            // covering every pixel.
            g.scale(2.0, 2.0)
            // 图表为白底：先铺白，再按 ×2 画。
            val pad = 12f
            // Padding is 12 pt on every side. For width 830 the plot area starts at (12, 12) and
            // is 806 pt wide.
            val ops = ChartLayout.layout(spec, pad, pad, baseW - pad * 2f, baseH - pad * 2f, paperPens.chartStyle, paperPens)
            Java2DChartPainter.paint(g, ops, spec.colorCount, paperPens)
        } finally {
            g.dispose()
        }
        png(img)
    } catch (e: Exception) {
        FileLogger.e(TAG, "图表画成图片失败：${e.javaClass.simpleName} / ${e.message}")
        null
    }

    /**
     * Encodes the image as PNG into an in-memory buffer.
     */
    private fun png(img: BufferedImage): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }
}

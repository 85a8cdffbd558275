package com.zaltetor.huibrain2.utils

import com.zaltetor.huibrain2.core.platform.RasterRules
import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.core.platform.SourceRef
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream

/** 桌面端的源：一个本地文件。 */
data class FileRef(val file: File) : SourceRef

/** 桌面端 [SourceReader]：图片经 ImageIO 读取缩放，PDF 页经 PDFBox 渲染，一律输出 JPEG。 */
object DesktopSourceReader : SourceReader {
    override fun fileName(ref: SourceRef): String? = (ref as? FileRef)?.file?.name

    override fun openStream(ref: SourceRef): InputStream? =
        (ref as? FileRef)?.file?.takeIf { it.isFile }?.inputStream()

    override fun jpeg(ref: SourceRef, maxEdge: Int): ByteArray? = try {
        val file = (ref as? FileRef)?.file
        val img = file?.let { ImageIO.read(it) }
        img?.let { encodeJpeg(it, maxEdge) }
    } catch (e: Exception) {
        null
    }

    override fun visionJpeg(ref: SourceRef): ByteArray? = jpeg(ref, RasterRules.VISION_MAX_EDGE)

    override fun pdfOpen(ref: SourceRef): SourceReader.PdfOpen = try {
        val file = (ref as FileRef).file
        Loader.loadPDF(file).use { SourceReader.PdfOpen.Ready(it.numberOfPages) }
    } catch (e: Exception) {
        SourceReader.PdfOpen.CannotOpen
    }

    override fun pdfPageJpeg(ref: SourceRef, index: Int): ByteArray? = try {
        Loader.loadPDF((ref as FileRef).file).use { doc ->
            val box = doc.getPage(index).cropBox
            val scale = RasterRules.pdfScaleFor(box.width.toInt(), box.height.toInt())
            encodeJpeg(PDFRenderer(doc).renderImage(index, scale), Int.MAX_VALUE)
        }
    } catch (e: Exception) {
        null
    }

    // Scales so the long edge is at most maxEdge, flattens onto white and writes a JPEG.
    private fun encodeJpeg(src: BufferedImage, maxEdge: Int): ByteArray {
        val long = maxOf(src.width, src.height)
        val k = if (long > maxEdge) maxEdge.toDouble() / long else 1.0
        val w = maxOf(1, (src.width * k).toInt())
        val h = maxOf(1, (src.height * k).toInt())
        val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        MemoryCacheImageOutputStream(out).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = RasterRules.JPEG_QUALITY / 100f
            }
            writer.write(null, IIOImage(rgb, null, null), param)
            writer.dispose()
        }
        return out.toByteArray()
    }
}

/*
 * Turns clipboard contents into files or a picture, and writes pictures out as PNG files. read
 * checks file lists before images, and it reduces every exception or other content to Pass.
 * saveImage first prunes files older than a day through cleanOld. It then converts the image to a
 * BufferedImage when needed and picks a free name derived from fileName.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import java.awt.Image
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

/**
 * 剪贴板粘贴：有文件就收成文件列表，是图就可落盘成文件；
 * 读不出 / 不是这两样 → 什么都不做、放行默认粘贴。文件与图同在时先看文件。
 */
object PasteDesk {
    private const val TAG = "PasteDesk"

    /** 剪贴板里放了什么。 */
    sealed interface Got {
        data class Files(val files: List<File>) : Got
        data class Picture(val image: Image) : Got
        /** 读不出 / 没东西 / 是文字：放行（文字该粘哪去粘哪去）。 */
        data object Pass : Got
    }

    /**
     * 读剪贴板。**读出来才承认**；异常吞成 [Got.Pass]。
     */
    fun read(cb: Clipboard): Got = try {
        when {
            cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                @Suppress("UNCHECKED_CAST")
                val files = (cb.getData(DataFlavor.javaFileListFlavor) as? List<*>)
                    .orEmpty().filterIsInstance<File>().filter { it.isFile }
                if (files.isEmpty()) Got.Pass else Got.Files(files)
            }
            cb.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                val img = cb.getData(DataFlavor.imageFlavor) as? Image
                if (img != null) Got.Picture(img) else Got.Pass
            }
            else -> Got.Pass
        }
    } catch (e: Exception) {
        // 读不出来就放行，只记异常类名。
        FileLogger.w(TAG, "剪贴板这一下没读成，照文字粘贴放行：${e.javaClass.simpleName}")
        Got.Pass
    }

    // --- 以下是落盘 ---

    /** 文件名形如「粘贴的图片_0714_1830_00.png」。 */
    fun fileName(now: Long): String =
        "粘贴的图片_" + SimpleDateFormat("MMdd_HHmm_ss", Locale.ROOT).format(Date(now)) + ".png"

    /** 一天（毫秒）。 */
    private const val DAY_MS = 86_400_000L

    /**
     * 落盘成文件。**成功返回文件、任何失败返回 null**。
     * 落盘前先清理目录里放了一天以上的旧文件。
     */
    fun saveImage(
        image: Image,
        dir: File,
        now: Long = System.currentTimeMillis(),
    ): File? = try {
        dir.mkdirs()
        cleanOld(dir, now) // 先清掉放了一天以上的旧文件
        val w = image.getWidth(null)
        val h = image.getHeight(null)
        // getWidth and getHeight return -1 while the size is still unknown, so require throws into
        // the catch and the call returns null.
        require(w > 0 && h > 0) { "图片尺寸读不出来" }
        // 不是 BufferedImage 就按原尺寸画进新建的 ARGB 图
        val bi = (image as? BufferedImage)
            ?: BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { bi ->
                val gr = bi.createGraphics()
                gr.drawImage(image, 0, 0, null)
                gr.dispose()
            }
        // Timestamps have second-level precision, so saves within the same second produce the same
        // base name, which the suffix loop below resolves.
        val base = fileName(now).removeSuffix(".png")
        var f = File(dir, "$base.png")
        var n = 2
        // With base.png and base(2).png present, the loop tries base(2) and then base(3), and
        // stops at base(3).png with n at 4.
        while (f.exists()) f = File(dir, "$base($n).png").also { n++ } // 撞名就依次加 (2)、(3)…
        // ImageIO.write returns false when no writer handles the format, and check turns that into
        // an exception caught below.
        check(ImageIO.write(bi, "png", f)) { "PNG 写不出来" }
        f
    } catch (e: Exception) {
        // 落盘失败就返回 null，只记异常类名。
        FileLogger.w(TAG, "粘贴的图片没存成：${e.javaClass.simpleName}")
        null
    }

    /**
     * 删掉目录里修改时间早于一天前的文件（不进子目录）。
     */
    fun cleanOld(dir: File, now: Long = System.currentTimeMillis()) {
        dir.listFiles()
            ?.filter { it.isFile && now - it.lastModified() > DAY_MS }
            ?.forEach { it.delete() }
    }
}

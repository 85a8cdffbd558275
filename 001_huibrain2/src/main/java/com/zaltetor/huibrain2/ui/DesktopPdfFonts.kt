/*
 * Loads Windows system fonts with PDFBox and FontBox to measure and embed text for desktop PDF
 * export, with line metrics taken from fixed Android ratios. Each font loads lazily once, and a
 * missing or unreadable file becomes null. chain builds an ordered fallback list per FontFace,
 * which fontFor, advance and width walk per code point. Embedded then turns each chosen font into
 * a PDType0Font once per document.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import java.io.File
import kotlin.math.roundToInt
import org.apache.fontbox.ttf.TTFParser
import org.apache.fontbox.ttf.TrueTypeCollection
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.io.RandomAccessReadBufferedFile
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDType0Font

/**
 * 桌面端 PDF 字体：读 Windows 自带字体、整字回退链：
 *
 * - **回退链** = 限定字体 → 回退字体 → Segoe UI Symbol（✓ ✗）→ Segoe UI Emoji（😊）。
 *   每个字取链上第一个有这字形的字体。
 * - **链上都没有的字按 MISSING（U+25A1 □）量宽**。
 * - **入口从不崩**：字体 IO 全包 try，读不出的字体记日志后当作没有，从链上去掉。
 */
object DesktopPdfFonts {

    private const val TAG = "DesktopPdfExporter"
    /**
     * Uses the WINDIR environment variable when set, and otherwise the default Windows folder.
     */
    private val FONTS_DIR = File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts")

    // ── 行高校准 ─────────────────────────────────────────────────────────
    // 不用字体自身的 ascent/descent，统一用安卓版式的墨框比例——桌面 = 安卓版式。
    const val ANDROID_ASCENT = 0.9277344f
    const val ANDROID_DESCENT = 0.24414062f
    /**
     * For example, size 12 gives round(11.13) = 11 for ascent and round(2.93) = 3 for descent.
     */
    fun ascentOf(size: Float) = (ANDROID_ASCENT * size).roundToInt()
    fun descentOf(size: Float) = (ANDROID_DESCENT * size).roundToInt()
    /**
     * The factor 1.171875 equals ANDROID_ASCENT plus ANDROID_DESCENT, so spacing is the unrounded
     * sum of ascent and descent.
     */
    fun fontSpacing(size: Float) = 1.171875f * size   // 行距 = (ascent + descent) 比例 × 字号

    /**
     * Each opened collection is appended here and kept for the life of the object.
     */
    private val collections = mutableListOf<TrueTypeCollection>()

    // 字体用 by lazy 在进程内只加载一次，之后共用。
    private fun fromCollection(file: String, name: String): TrueTypeFont? = try {
        val f = File(FONTS_DIR, file)
        // Uses the named font if the collection has it, and otherwise its first font.
        if (!f.isFile) null else TrueTypeCollection(f).also { collections += it }.let { it.getFontByName(name) ?: firstOf(it) }
    } catch (e: Exception) { FileLogger.e(TAG, "字体读不出：$file / ${e.javaClass.simpleName}"); null }

    /** 同名文件里没有这个字体名（别的字体存成这个文件名）时，取集合里的第一个字体。 */
    private fun firstOf(c: TrueTypeCollection): TrueTypeFont? {
        var first: TrueTypeFont? = null
        c.processAllFonts { if (first == null) first = it }
        return first
    }

    private fun single(file: String): TrueTypeFont? = try {
        val f = File(FONTS_DIR, file)
        // A missing file yields null without an exception, so no log entry is written.
        if (f.isFile) TTFParser().parse(RandomAccessReadBufferedFile(f)) else null
    } catch (e: Exception) { FileLogger.e(TAG, "字体读不出：$file / ${e.javaClass.simpleName}"); null }

    private val yahei by lazy { fromCollection("msyh.ttc", "MicrosoftYaHei") }
    private val yaheiBold by lazy { fromCollection("msyhbd.ttc", "MicrosoftYaHei-Bold") }
    private val consolas by lazy { single("consola.ttf") }
    private val consolasBold by lazy { single("consolab.ttf") }
    private val symbol by lazy { single("seguisym.ttf") }    // ✓ ✗ 等符号
    private val emoji by lazy { single("seguiemj.ttf") }      // emoji 字形

    /** YaHei 与 Consolas 都读不到时不可用。 */
    fun available(): Boolean = yahei != null && yaheiBold != null

    /**
     * 字体外观 → 限定字体；回退字体按粗细取 MS YaHei 常规或 Bold。
     * 没有 Consolas Bold 时退回 Consolas。
     */
    private fun chain(face: FontFace): List<TrueTypeFont> = listOfNotNull(
        when (face) {
            FontFace.REGULAR -> yahei
            FontFace.BOLD -> yaheiBold
            FontFace.MONO -> consolas
            // Duplicates are allowed: for REGULAR, yahei appears twice, and a glyph lookup just
            // repeats on it.
            FontFace.MONO_BOLD -> consolasBold ?: consolas
        },
        if (face == FontFace.BOLD || face == FontFace.MONO_BOLD) yaheiBold else yahei,
        symbol,
        emoji,
    )

    /**
     * Glyph id 0 means the font has no glyph for cp, and a font with no Unicode cmap also counts
     * as 0. Calls on a shared font are serialized by locking it.
     */
    private fun gid(font: TrueTypeFont, cp: Int): Int = synchronized(font) { font.unicodeCmapLookup?.getGlyphId(cp) ?: 0 }

    /** 回退链里第一个**有这字形**的字体；全链都没有 → null。 */
    fun fontFor(cp: Int, face: FontFace): TrueTypeFont? =
        chain(face).firstOrNull { gid(it, cp) != 0 }

    /**
     * 单字排版宽（pt）——量宽用回退链里第一个有这字形的字体；
     * 都没有时按 MISSING 量，MISSING 也没有则宽 = 字号。
     */
    fun advance(cp: Int, face: FontFace, size: Float): Float {
        // An unknown code point is measured as MISSING instead. When MISSING itself has no glyph,
        // the width is size, and the recursion stops because cp == MISSING on the second call.
        val f = fontFor(cp, face) ?: return if (cp == MISSING) size else advance(MISSING, face, size)
        val g = gid(f, cp)
        // Font units are scaled to points. For example, an advance of 1024 units with unitsPerEm
        // 2048 at size 12 gives 6 pt.
        return synchronized(f) { f.getAdvanceWidth(g) * size / f.unitsPerEm }
    }

    fun width(text: String, face: FontFace, size: Float): Float {
        var w = 0f
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            w += advance(cp, face, size)
            // Steps by code point, so a surrogate-pair emoji is measured once rather than as two
            // chars.
            i += Character.charCount(cp)
        }
        return w
    }

    /** 链上查不到字形时代替的字符（U+25A1 □）。 */
    const val MISSING = 0x25A1

    /**
     * 文档级字体嵌入缓存——同一 PDDocument 内每个字体只嵌入一次。
     */
    class Embedded(private val doc: PDDocument) {
        private val loaded = HashMap<TrueTypeFont, PDType0Font>()
        /**
         * Passing true embeds only a subset of the font. Reusing the cached object keeps each font
         * to one embedding per document.
         */
        fun of(font: TrueTypeFont): PDType0Font =
            loaded.getOrPut(font) { PDType0Font.load(doc, font, true) }
    }
}

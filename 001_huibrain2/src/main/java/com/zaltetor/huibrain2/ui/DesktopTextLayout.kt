/*
 * Lays out styled text into positioned line boxes for PDF output and then paints them.
 * Construction runs build once: it splits the text at each newline into paragraphs, greedily wraps
 * each paragraph on line-break opportunities using per-position advances from DesktopPdfFonts, and
 * stacks the resulting ranges into boxes with top, baseline and bottom. advance is the single
 * width source shared by wrapping, ordered-list label measuring, background filling and text
 * drawing, so wrap widths and drawn x positions come from the same values. draw reads only the
 * prebuilt lines.
 */
package com.zaltetor.huibrain2.ui

import java.text.BreakIterator
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 富文本段落的换行排版：按各码位样式与段落类（列表/引用），在给定宽度内逐行贪心断行，
 * 输出可绘制行盒。
 *
 * 排版语义：
 *  - 断行机会取 CHINA locale 的 BreakIterator；超宽块硬切到码位边界（代理对不拆)。
 *  - 各码位真实 advance 按样式字号累加；行高 = 本行最大 ascent+descent + spacingAdd（末行不加），
 *    行高累加；段落首行与续行分别缩进（列表项续行 hanging indent 对齐正文、引用首行续行均 4px)。
 *  - 词段尾空白不计入断行宽。
 */
internal class DesktopTextLayout(
    private val text: DesktopText,
    private val width: Float,
    private val baseSize: Float,
    private val baseBold: Boolean = false,
    private val spacingAdd: Int = 0,
) {
    /**
     * One laid-out row; top, baseline and bottom are pixels from the top of the whole block, so
     * draw adds its own top offset.
     */
    class Line(
        val start: Int, val end: Int,   // [start, end)，段末行含行尾 '\n'
        val top: Int, val baseline: Int, val bottom: Int,
        val indent: Int,                // 行起始 x 缩进
        val quote: Boolean,             // 引用段：行左侧 2px 灰条
    )

    val lines: List<Line> = build()

    /** 整块排版总高 = 末行底部。空盒返 0。 */
    val height: Int get() = lines.lastOrNull()?.bottom ?: 0

    private fun charSize(i: Int) = baseSize * text.styleAt(i).scale

    /** 各位真实 advance（'\n' 返 0，其余按样式字号查字体度量）。 */
    private fun advance(i: Int): Float {
        val c = text[i]
        if (c == '\n') return 0f
        val face = text.styleAt(i).face(baseBold)
        return when {
            // Control characters other than newline are measured as a space, matching draw, which
            // prints them as spaces.
            c.code < 32 -> DesktopPdfFonts.advance(' '.code, face, charSize(i))
            // A high surrogate carries the width of the whole code point so the pair is measured
            // once; a high surrogate at the very end of the text falls through to the last branch.
            c.isHighSurrogate() && i + 1 < text.length ->
                DesktopPdfFonts.advance(text.toString().codePointAt(i), face, charSize(i))
            c.isLowSurrogate() -> 0f // 代理对已由上一 high 计入
            else -> DesktopPdfFonts.advance(c.code, face, charSize(i))
        }
    }

    private fun build(): List<Line> {
        val s = text.toString()
        // 1) 按段（'\n' 后）切
        val paras = ArrayList<IntArray>() // [start, end)，含段末 '\n'
        var ps = 0
        for (i in s.indices) if (s[i] == '\n') { paras.add(intArrayOf(ps, i + 1)); ps = i + 1 }
        // Adds the remainder after the last newline; for empty text or text ending in a newline it
        // adds an empty range, so "a\n" yields [0,2) and [2,2).
        if (ps < s.length || s.isEmpty() || s.endsWith('\n')) paras.add(intArrayOf(ps, s.length))
        val maxW = width.toInt()
        val manual = ArrayList<IntArray>() // [lineStart, lineEnd, indentPx, quote?1:0]
        for (p in paras.map { it[0] to it[1] }) {
            val (pStart, pEnd) = p
            // The style of a paragraph's first position decides its kind; an empty range is
            // treated as plain.
            val kind = if (pEnd > pStart) text.styleAt(pStart).para else ParaKind.NONE
            // 续行 hanging indent / 段首缩进
            val bulletIndent = when (kind) {
                // Bullet hanging indent scales with the base size: 15 gives 22px, 12 gives 17.6,
                // rounded to 18.
                ParaKind.BULLET -> (22f * baseSize / 15f).roundToInt()
                ParaKind.ORDERED -> leadWidth(s, pStart, pEnd)         // "1. "/"12. " 标签宽 hanging
                ParaKind.QUOTE -> QUOTE_MARGIN
                ParaKind.NONE -> 0
            }
            val indentFirst = 0
            val indentRest = bulletIndent
            // 引用：首行也走 4px 缩进以避开左侧灰条
            val firstIndentEff = if (kind == ParaKind.QUOTE) QUOTE_MARGIN else indentFirst
            // 断行只看去掉段末 '\n' 的内容
            val contentEnd = if (pEnd > pStart && s[pEnd - 1] == '\n') pEnd - 1 else pEnd
            // A paragraph holding only its newline becomes one line without running the break
            // iterator.
            if (contentEnd == pStart) {
                manual.add(intArrayOf(pStart, pEnd, firstIndentEff, if (kind == ParaKind.QUOTE) 1 else 0))
                continue
            }
            val bi = BreakIterator.getLineInstance(Locale.CHINA)
            bi.setText(s.substring(pStart, contentEnd))
            val breaks = ArrayList<Int>() // 段内断点（绝对下标）
            var b = bi.first()
            // Collects every boundary including the paragraph start, so each pair
            // breaks[k-1]..breaks[k] is one word segment.
            while (b != BreakIterator.DONE) { breaks.add(pStart + b); b = bi.next() }
            var lineStart = pStart
            var lineW = 0f
            var firstLine = true
            var k = 1
            while (k < breaks.size) {
                // The first-line indent applies only until the first line is emitted; after that
                // the continuation indent is subtracted.
                val avail = (maxW - (if (firstLine) firstIndentEff else indentRest)).toFloat()
                val ws = breaks[k - 1]; val we = breaks[k]
                // 这一词段的 advance 总和
                var segW = 0f
                for (i in ws until we) segW += advance(i)
                val segVisible = segW - trailingSpaceWidth(ws, we)
                // Only the new segment's trailing spaces are excused from the fit test; lineW
                // still grows by its full width, so spaces inside a line count.
                if (lineW + segVisible <= avail || lineStart == ws && segVisible <= avail) {
                    // 塞得进（或行首词段本身不超宽）
                    lineW += segW
                    k++
                } else if (lineStart < ws) {
                    // 已累积的内容先成行，本词段在新行重试
                    manual.add(intArrayOf(lineStart, ws, if (firstLine) firstIndentEff else indentRest, if (kind == ParaKind.QUOTE) 1 else 0))
                    lineStart = ws; lineW = 0f; firstLine = false
                } else {
                    // 词段本身就超 avail（无空格的超宽块）：段内码位硬切
                    var i = ws
                    var acc = 0f
                    while (i < we) {
                        val ca = advance(i)
                        // Stops before a code point that would overflow, but the first pass starts
                        // at lineStart and always takes at least one code point, so progress is
                        // made even when one glyph is wider than avail.
                        if (acc + ca > avail && i > lineStart) break
                        acc += ca
                        i += if (s[i].isHighSurrogate() && i + 1 < we) 2 else 1
                    }
                    manual.add(intArrayOf(lineStart, i, if (firstLine) firstIndentEff else indentRest, if (kind == ParaKind.QUOTE) 1 else 0))
                    lineStart = i; lineW = 0f; firstLine = false
                    // 剩余部分 [i, we) 留给下一轮；切尽才前进到下一词段
                    breaks[k - 1] = i
                    if (i >= we) k++
                }
            }
            // 段尾行
            manual.add(intArrayOf(lineStart, pEnd, if (firstLine) firstIndentEff else indentRest, if (kind == ParaKind.QUOTE) 1 else 0))
        }

        // 2) 行盒构建：baseline/bottom 累加（行高 = 行上最大 ascent+descent + spacingAdd，末行不加）
        val out = ArrayList<Line>()
        var top = 0
        manual.forEachIndexed { idx, seg ->
            var asc = 0; var desc = 0; var any = false
            for (i in seg[0] until seg[1]) {
                any = true
                val sz = charSize(i)
                asc = maxOf(asc, DesktopPdfFonts.ascentOf(sz))
                desc = maxOf(desc, DesktopPdfFonts.descentOf(sz))
            }
            // Only zero-length ranges, such as the trailing empty paragraph, reach this and take
            // base-size metrics.
            if (!any) { asc = DesktopPdfFonts.ascentOf(baseSize); desc = DesktopPdfFonts.descentOf(baseSize) }
            val lineSpacingExtra = if (idx == manual.lastIndex) 0 else spacingAdd
            // Example: ascent 12, descent 4, spacingAdd 3 gives baseline top+12 and bottom top+19
            // for a middle line, but top+16 for the last line.
            val bottom = top + asc + desc + lineSpacingExtra
            out.add(Line(seg[0], seg[1], top, top + asc, bottom, seg[2], seg[3] == 1))
            top = bottom
        }
        return out
    }

    /** 有序列表段首标签宽：从段首量到首个空格（含）的 advance；段内无空格返 0。 */
    private fun leadWidth(s: String, from: Int, to: Int): Int {
        val sp = s.indexOf(' ', from)
        if (sp < 0 || sp >= to) return 0
        var w = 0f
        var i = from
        // Example: "12. item" measures "12. " including the space, and that width becomes the
        // continuation indent.
        while (i <= sp) { w += advance(i); i++ }
        return w.roundToInt()
    }

    /** 行末段的尾空白宽（贪心断行时空格不算进本行字宽）。 */
    private fun trailingSpaceWidth(start: Int, end: Int): Float {
        var w = 0f
        var i = end - 1
        // Walks back while characters are whitespace, so an all-space segment returns its full
        // width.
        while (i >= start && text[i].isWhitespace()) { w += advance(i); i-- }
        return w
    }

    /** 本行是否含缩放倍数不为 1 的字符。 */
    fun hasScaledText(line: Line): Boolean {
        for (i in line.start until line.end) if (text.styleAt(i).scale != 1f) return true
        return false
    }

    // ── 绘制到 PdfCanvas ──
    fun draw(canvas: PdfCanvas, left: Float, top: Float) {
        val s = text.toString()
        val colText = PdfCanvas.argb("#1A1A1A")
        val colCode = PdfCanvas.argb("#F2F4F7") // inline code 灰底
        val colQuote = PdfCanvas.argb("#C3CCD6")
        // This first pass paints quote stripes and code backgrounds for every line, so text from
        // the second pass lands on top of them.
        for (ln in lines) {
            val lt = top + ln.top; val lb = top + ln.bottom
            if (ln.quote) canvas.fillRect(left, lt, QUOTE_STRIPE.toFloat(), lb - lt, colQuote)
            // inline code 背景
            var x = left + ln.indent
            for (i in ln.start until ln.end) {
                val a = advance(i)
                // Each code-styled position gets a rectangle as tall as the whole line box and as
                // wide as its advance; low surrogates add zero width.
                if (text.styleAt(i).codeBg && s[i] != '\n') canvas.fillRect(x, lt, a, lb - lt, colCode)
                x = x + a
            }
        }
        for (ln in lines) {
            var x = left + ln.indent
            var i = ln.start
            while (i < ln.end) {
                val sty = text.styleAt(i)
                // 连续同样式字符合批成一串再绘
                var j = i
                val sb = StringBuilder()
                var segW = 0f
                // Groups consecutive positions with an equal style into one string drawn at the
                // run's starting x.
                while (j < ln.end && text.styleAt(j) == sty) {
                    val c = s[j]
                    if (c != '\n') {
                        segW = segW + advance(j)
                        sb.append(if (c.code < 32) ' ' else c)
                    }
                    j++
                }
                // Whitespace-only runs are not drawn, but their width still moves x forward.
                if (sb.isNotBlank()) canvas.text(sb.toString(), x, top + ln.baseline, sty.face(baseBold), baseSize * sty.scale, colText)
                x = x + segW
                i = j
            }
        }
    }

    companion object {
        /**
         * The stripe is narrower than the margin, so quote text starts 2px right of the stripe.
         */
        const val QUOTE_STRIPE = 2
        const val QUOTE_MARGIN = 4
    }
}

/*
 * Lays out rendered Markdown in a 160-point column at a 12-point body size. It then checks that
 * every line fits once its indent is added, that the heading is bold, scaled and taller, that
 * bullet continuations hang, and that the quote sits at the quote margin.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.TestFonts
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopTextLayoutTest {
    @Test
    fun markdownWrapsWithinWidthWithHangingIndentsAndQuoteBar() {
        TestFonts.install()
        val md = "# 标题\n- 这是一条很长的列表项，它会在窄栏里折成好几行，续行要对齐正文\n> 引用的话"
        val text = DesktopMarkdown.render(md)
        val layout = DesktopTextLayout(text, 160f, 12f)
        val s = text.toString()
        // Returns every laid-out line whose text contains the word. The callers use single(),
        // which requires exactly one match.
        fun linesOf(word: String) = layout.lines.filter { s.substring(it.start, it.end).contains(word) }
        // Every line fits the width once its indent is counted.
        for (l in layout.lines) {
            val w = DesktopPdfFonts.width(s.substring(l.start, l.end).trimEnd(), FontFace.REGULAR, 12f)
            // The 0.5-point slack absorbs float rounding in the measured widths.
            assertTrue(l.indent + w <= 160f + 0.5f, "line \"${s.substring(l.start, l.end)}\" is $w wide")
        }
        // The heading is bold and scaled, and rises taller than a body line.
        val head = linesOf("标题").single()
        assertTrue(text.styleAt(head.start).bold && text.styleAt(head.start).scale > 1f)
        // The bullet wraps; its continuation lines hang at 22/15 of the body size.
        val bulletLines = layout.lines.dropWhile { !s.substring(it.start, it.end).startsWith("●") }.takeWhile { !it.quote }
        assertTrue(bulletLines.size >= 3)
        assertEquals(0, bulletLines.first().indent)
        // At a 12-point body size, 22/15 × 12 is 17.6, and the assertion expects the whole-number
        // indent 18.
        assertTrue(bulletLines.drop(1).all { it.indent == 18 })
        val quote = linesOf("引用的话").single()
        assertTrue(quote.quote && quote.indent == DesktopTextLayout.QUOTE_MARGIN)
        assertTrue(head.bottom - head.top > quote.bottom - quote.top)
    }
}

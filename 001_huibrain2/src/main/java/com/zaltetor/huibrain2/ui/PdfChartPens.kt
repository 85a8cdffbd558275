/*
 * Maps each text role to a font size, face and color for PDF charts. Width and line spacing are
 * measured with those same values, so measured text matches drawn text.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartStyle
import com.zaltetor.huibrain2.core.chart.ChartTheme
import com.zaltetor.huibrain2.core.chart.TextMeasurer
import com.zaltetor.huibrain2.core.chart.TextRole

/**
 * 图表文字笔：`TextRole` → 字号 + 字重 + 颜色，并实现 [TextMeasurer]，宽度与行距由 `DesktopPdfFonts` 量取。
 */
class PdfChartPens(val chartStyle: ChartStyle) : TextMeasurer {

    /**
     * Only TITLE uses titleSize and the bold face; LABEL and VALUE share labelSize and the regular
     * face.
     */
    fun sizeOf(role: TextRole): Float =
        if (role == TextRole.TITLE) chartStyle.titleSize else chartStyle.labelSize

    fun faceOf(role: TextRole): FontFace = if (role == TextRole.TITLE) FontFace.BOLD else FontFace.REGULAR

    fun colorOf(role: TextRole): Int = when (role) {
        TextRole.TITLE -> ChartTheme.argb("#1A1A2E")
        TextRole.LABEL -> ChartTheme.argb("#8A8A8A")
        TextRole.VALUE -> ChartTheme.argb("#1A1A2E")
    }

    // —— TextMeasurer ——
    override fun width(text: String, role: TextRole): Float = DesktopPdfFonts.width(text, faceOf(role), sizeOf(role))

    /**
     * Spacing depends only on the role's size, not its face.
     */
    override fun fontSpacing(role: TextRole): Float = DesktopPdfFonts.fontSpacing(sizeOf(role))
}

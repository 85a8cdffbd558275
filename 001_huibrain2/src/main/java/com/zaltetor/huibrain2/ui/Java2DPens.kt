/*
 * Supplies fonts and text colours for the three text roles and measures text widths and line
 * heights for layout. Drawing and measuring use the same Font objects, so measured sizes match
 * painted pixels. Measuring runs on a private 1×1 image graphics that gets the same hints as
 * drawing.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartStyle
import com.zaltetor.huibrain2.core.chart.ChartTheme
import com.zaltetor.huibrain2.core.chart.TextMeasurer
import com.zaltetor.huibrain2.core.chart.TextRole

import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * Java2D 版的画笔 + 测量器。三种角色（标题 / 正文标签 / 数值）各一种笔。
 * 测量文字用的是同一份笔，排版就和画出来的像素同口径。
 */
class Java2DPens(val chartStyle: ChartStyle) : TextMeasurer {

    /**
     * Chosen once per instance. Its size of 12 is only a template, because each role font below
     * sets its own size through deriveFont.
     */
    private val base: Font = pickFont()

    val title: Font = base.deriveFont(Font.BOLD, chartStyle.titleSize)
    val label: Font = base.deriveFont(Font.PLAIN, chartStyle.labelSize)
    /**
     * Same style and size as label, so VALUE and LABEL text measure identically; only colorOf
     * tells them apart.
     */
    val value: Font = base.deriveFont(Font.PLAIN, chartStyle.labelSize)

    /**
     * Used only for measuring. Fractional metrics change getStringBounds widths, so drawing
     * contexts need these same hints for layout to line up.
     */
    private val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().also {
        hints(it)
    }

    fun fontOf(role: TextRole): Font = when (role) {
        TextRole.TITLE -> title
        TextRole.LABEL -> label
        TextRole.VALUE -> value
    }

    fun colorOf(role: TextRole): Int = when (role) {
        TextRole.TITLE -> ChartTheme.argb("#1A1A2E")
        TextRole.LABEL -> ChartTheme.argb("#8A8A8A")
        TextRole.VALUE -> ChartTheme.argb("#1A1A2E")
    }

    /**
     * Every measurement locks on the one shared probe, so concurrent callers wait their turn.
     */
    override fun width(text: String, role: TextRole): Float = synchronized(probe) {
        fontOf(role).getStringBounds(text, probe.fontRenderContext).width.toFloat()
    }

    /**
     * FontMetrics.height is ascent plus descent plus leading, as an int.
     */
    override fun fontSpacing(role: TextRole): Float = synchronized(probe) {
        probe.getFontMetrics(fontOf(role)).height.toFloat()
    }

    companion object {
        /** 优先微软雅黑，环境没有就落到逻辑字体 SansSerif。 */
        fun pickFont(): Font {
            val family = "Microsoft YaHei"
            val installed = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .availableFontFamilyNames.any { it.equals(family, ignoreCase = true) }
            return Font(if (installed) family else Font.SANS_SERIF, Font.PLAIN, 12)
        }

        /** 开启抗锯齿、文字抗锯齿、小数度量和纯描边控制。 */
        fun hints(g: Graphics2D) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        }
    }
}

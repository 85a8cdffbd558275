/*
 * Derives chart heights from ChartLayout.heightFor. Bar and funnel charts use the layout height
 * alone, and every other type adds a body 0.6 times the content width. The canvas height then adds
 * padding back and enforces a floor of 48.
 */
package com.zaltetor.huibrain2.core.chart

import com.zaltetor.huibrain2.ui.ChartSpec

/**
 * 图表画布尺寸与自然高度计算。
 */
object ChartRaster {

    /** 宽幅宽度 */
    const val WIDE_W = 830f

    /** 宽幅高度 */
    const val WIDE_H = 352f

    /** 窄幅宽度 */
    const val NARROW_W = 640f

    /** 窄幅高度 */
    const val NARROW_H = 546f

    /** 留白 */
    const val PAD = 12f

    /** 渲染倍率 */
    const val SCALE = 2f

    /** 非行式图表的主体高占宽度的比例 */
    private const val CHAT_BODY_RATIO = 0.6f

    /**
     * 图块内容区的自然高度（不做下限）。
     *
     * 横向条形/漏斗按行撑开，直接取布局高度；其余图表再加上 width × [CHAT_BODY_RATIO] 的主体高。
     *
     * @param width 图块内容区宽度
     */
    fun naturalHeight(
        spec: ChartSpec,
        width: Float,
        style: ChartStyle,
        m: TextMeasurer,
    ): Float {
        val base = ChartLayout.heightFor(spec, style, m, width).toFloat()
        return if (spec.type == ChartSpec.Type.BAR || spec.type == ChartSpec.Type.FUNNEL) {
            base
        } else {
            base + width * CHAT_BODY_RATIO
        }
    }

    /**
     * 画布高度：内容区按 baseW 扣掉两侧留白后算自然高度，再加回留白，最低 48。
     */
    fun naturalCanvasHeight(
        spec: ChartSpec,
        baseW: Float,
        style: ChartStyle,
        m: TextMeasurer,
    ): Float {
        // The 24 matches two 12-unit PAD margins, so a baseW of 830 gives a content width of 806.
        val semantic = naturalHeight(spec, baseW - 24f, style, m)
        // For a line chart with layout height 40 at baseW 830, the content height is 40 + 806 ×
        // 0.6 = 523.6, and adding 24 gives a canvas height of 547.6.
        return (semantic + 24f).coerceAtLeast(48f)
    }
}

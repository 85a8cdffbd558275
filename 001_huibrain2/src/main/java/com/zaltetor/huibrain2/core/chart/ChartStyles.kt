/*
 * Builds the two ChartStyle metric sets. The in-app set scales fixed base units by screen density,
 * with text sizes scaled by scaledDensity. The export set derives most sizes from one body point
 * size, but fixes barLabelExtra, axis, line, dot and gap sizes as absolute values and sets
 * squareBodyH to 0.
 */
package com.zaltetor.huibrain2.core.chart

/**
 * 两套排版度量。只管尺寸，颜色由 [ChartTheme] 决定。
 */
object ChartStyles {

    /** 应用内：按屏幕 density 伸缩，字号跟随 scaledDensity */
    fun chatStyle(density: Float, scaledDensity: Float): ChartStyle {
        // Only barLabelMaxRatio and fillRatio stay unscaled. For example, at density 2 and
        // scaledDensity 2.5, barRow is 56, pad is 24 and titleSize is 35.
        return ChartStyle(
            titleSize      = 14f * scaledDensity,
            labelSize      = 11f * scaledDensity,
            pad            = 12f * density,
            titleBlockH    = 42f * density,
            unitOnlyTopH   = 25f * density,
            bottomLabelH   = 42f * density,
            barRow         = 28f * density,
            barUnitRow     = 20f * density,
            barValueW      = 56f * density,
            barLabelExtra  = 8f * density,
            barLabelMaxRatio = 0.4f,
            fillRatio      = 0.62f,
            axisWidth      = 1f * density,
            lineWidth      = 2f * density,
            dotRadius      = 3f * density,
            valueGap       = 4f * density,
            guideGap       = 3f * density,
            squareBodyH    = 200f * density,
        )
    }

    /** 导出（paper）：从一个基准字号（pt）推导 */
    fun paperStyle(bodyPt: Float): ChartStyle = ChartStyle(
        titleSize    = bodyPt * 1.05f,
        labelSize    = bodyPt * 0.72f,
        pad          = bodyPt * 0.55f,
        titleBlockH  = bodyPt * 2.5f,
        unitOnlyTopH = bodyPt * 0.72f * 1.6f,
        bottomLabelH = bodyPt * 0.72f * 2.4f,
        barRow       = bodyPt * 1.5f,
        barUnitRow   = bodyPt * 1.05f,
        barValueW    = bodyPt * 2.8f,
        barLabelExtra = 6f,
        barLabelMaxRatio = 0.35f,
        fillRatio    = 0.62f,
        axisWidth    = 0.6f,
        lineWidth    = 1.2f,
        dotRadius    = 2f,
        valueGap     = 3f,
        guideGap     = 3f,
        squareBodyH  = 0f,
    )
}

package com.zaltetor.huibrain2.core.chart

/**
 * 图表排版度量。
 */
data class ChartStyle(
    val titleSize: Float,
    val labelSize: Float,
    val pad: Float,
    val titleBlockH: Float,
    /** 仅单位头的小标题块高度 */
    val unitOnlyTopH: Float,
    val bottomLabelH: Float,
    /** 横向条形：每行高 */
    val barRow: Float,
    /** 横向条形：单位行高 */
    val barUnitRow: Float,
    /** 横向条形：数值列宽 */
    val barValueW: Float,
    /** 横向条形：标签列额外宽 */
    val barLabelExtra: Float,
    /** 横向条形：标签列占水平可用宽度的上限 */
    val barLabelMaxRatio: Float,
    /** 条形占行高的比例 */
    val fillRatio: Float,
    /** 坐标线宽 */
    val axisWidth: Float,
    /** 折线线宽 */
    val lineWidth: Float,
    /** 折线点半径 */
    val dotRadius: Float,
    /** 数值与标记的间距 */
    val valueGap: Float,
    val guideGap: Float,
    /** 方形图主体高 */
    val squareBodyH: Float,
)

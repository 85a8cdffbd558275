/*
 * Semantic color keys for chart parts that a palette resolves to actual values; Series carries a
 * series index.
 */
package com.zaltetor.huibrain2.core.chart

// 图表颜色的语义引用，具体色值由调色板决定

sealed interface ColorRef {
    data class  Series(val index: Int) : ColorRef    // 按系列序号取色
    data object Axis : ColorRef                      // 坐标线
    data object Hole : ColorRef
    data object Up   : ColorRef                      // 上升
    data object Down : ColorRef                      // 下降
    data object Total: ColorRef                      // 合计
}

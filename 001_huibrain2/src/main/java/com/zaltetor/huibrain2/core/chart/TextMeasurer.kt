/*
 * Measures text width and font spacing per TextRole for chart layout sizing.
 */
package com.zaltetor.huibrain2.core.chart

/**
 * 文本度量：按文字角色测量文本宽度与字体间距。
 */
interface TextMeasurer {
    fun width(text: String, role: TextRole): Float
    fun fontSpacing(role: TextRole): Float
}

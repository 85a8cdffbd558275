/*
 * Semantic roles that text elements in a chart can take.
 */
package com.zaltetor.huibrain2.core.chart

/**
 * 图表文字的语义角色。
 */
enum class TextRole {
    TITLE,
    LABEL,
    VALUE
}

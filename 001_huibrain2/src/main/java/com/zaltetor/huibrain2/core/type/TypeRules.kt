package com.zaltetor.huibrain2.core.type

/**
 * 排版规则：自适应行间距 + 段落间距。
 */
object TypeRules {
    /** 行间距 ≈ 字号 × LINE_GAP_RATIO。 */
    const val LINE_GAP_RATIO = 0.30f
    /** 段落间距 ≈ 字号 × PARAGRAPH_GAP_RATIO。 */
    const val PARAGRAPH_GAP_RATIO = 0.90f
}

/*
 * Shared layout sizes for PPT slides, all in EMU, where 914400 is one inch. The paginator and the
 * slide writer read indents, cards, margins and the punchline bar from these constants.
 */
package com.zaltetor.huibrain2.ui

/** PPT 版面的公用尺寸（EMU，914400 = 1 英寸）：缩进、卡片、留白、金句条。 */
object PptTheme {
    /** 要点正文相对项目符号的悬挂缩进。 */
    const val BULLET_INDENT = 342900L
    /** 卡片之间的空隙；分页时按同一空隙算卡宽，两处须相等。 */
    const val CARD_GAP = 109728L
    /** 卡片内边距。 */
    const val CARD_PAD = 182880L
    /** 卡片里标题与支撑句之间的空隙合计。 */
    const val CARD_TEXT_GAPS = 146304L
    /** 两栏之间的空隙。 */
    const val COLUMN_GAP = 457200L
    /** 内容图版位的最小高度。 */
    const val FILL_MIN_H = 1097280L
    /** 要点文字右侧到内容图的留白。 */
    const val FILL_TEXT_PAD = 365760L
    /** 指标卡高度：整页只有数字时 / 下面还有要点时。 */
    const val METRICS_CARD_H_ALONE = 2286000L
    /**
     * This equals 1.8 inches when bullets follow the cards, against 2.5 inches when the numbers
     * are alone.
     */
    const val METRICS_CARD_H_WITH = 1645920L
    /** 页底金句条高度。 */
    const val PUNCHLINE_H = 548640L
    /** 文本框左右内边距之和、上下内边距之和（与 bodyPr 的默认内边距一致）。 */
    const val TEXT_INSET_X = 182880L
    /**
     * Both values are two-side totals: 0.1 inch across the width and 0.05 inch across the height.
     */
    const val TEXT_INSET_Y = 91440L
}

package com.zaltetor.huibrain2.ui

/** 基础色调：以十六进制字符串给出的颜色字面量（白 / 灰 / 正文色等）。 */
object BaseTones {
    /** 纯白。 */
    const val WHITE = "#FFFFFF"

    /** 中性灰。 */
    const val GRAY = "#8A8A8A"

    /** 极淡的线条灰。 */
    const val GRAY_LINE = "#E0E0E0"

    /** 正文深色（深灰偏黑）。 */
    const val TEXT_NORMAL = "#1A1A2E"
}

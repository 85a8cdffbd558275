/*
 * Holds the title, hint and two option labels for choosing fast or deep recognition.
 */
package com.zaltetor.huibrain2.ui

/** 识别方式选择小窗的文字：快速识别 / 深度理解。 */
object ThinkingModeTexts {
    const val TITLE = "识别方式"
    const val MESSAGE = "以文字为主的普通文档选择快速识别模式就够了，如是图形图表和公式方程等复杂内容尽量选择深度理解模式，但识别速度会慢一些。"
    const val LABEL_FAST = "快速识别"
    const val LABEL_DEEP = "深度理解"
}

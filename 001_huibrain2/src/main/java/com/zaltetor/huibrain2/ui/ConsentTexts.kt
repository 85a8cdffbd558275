/*
 * Holds the first-launch consent dialog strings: the body, two marker substrings that occur
 * verbatim in it, and the button labels.
 */
package com.zaltetor.huibrain2.ui

object ConsentTexts {
    /**
     * 首次启动同意弹窗的正文。
     * 正文里两个书名号引用片段（《用户协议》《隐私政策》）见下方 MARK_TERMS / MARK_PRIVACY。
     */
    const val BODY = "欢迎使用慧脑智能体！使用前请您仔细阅读《用户协议》和《隐私政策》。点击“同意”即表示您已阅读并同意上述内容。"
    /** 正文中的书名号片段 */
    const val MARK_TERMS = "《用户协议》"
    const val MARK_PRIVACY = "《隐私政策》"
    const val BTN_AGREE = "同意"
    const val BTN_DISAGREE = "不同意"
}

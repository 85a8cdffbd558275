/*
 * Holds the Chinese user-facing text for the top-up screen as compile-time constants: the title,
 * promo note, field labels, button captions, step-by-step payment instructions for phone and
 * desktop, and progress, success and error messages. Two entries are format patterns that expect
 * one floating-point value.
 */
package com.zaltetor.huibrain2.ui

/**
 * 充值界面用到的所有中文字符串，改文案只改这一个文件。
 */
internal object PayTexts {
    const val TITLE = "充值"

    const val PROMO = "限时优惠：单次充50元以上，赠送10%的额度，即充50元，到账55元。"

    const val LABEL_CURRENCY = "人民币(元)"

    /**
     * The 5 yuan minimum also appears in MSG_AMOUNT_RANGE, so changing the limit means editing
     * both strings.
     */
    const val HINT_AMOUNT = "请输入金额（5 元起）"

    const val BTN_CONFIRM = "确认付款"
    const val BTN_BALANCE = "查询余额"

    /**
     * Concatenating const strings with + is folded at compile time, so the result is still a
     * const; the only line breaks are the explicit \n after the heading and steps ① and ②.
     */
    const val PAY_STEPS =
        "充值步骤：\n" +
        "① 先在上面充值输入框中填写您要充值的金额后点击右边的确认键。\n" +
        "② 完成上面第一步后本页面会出现付款二维码，您根据方便原则选择将生成的二维码保存到手机相册" +
        "或发给手机上的第三方应用。\n" +
        "③ 如果您手边有另一部支持微信付款的手机，您只需要用那部手机扫码" +
        "第二步生成的二维码直接付款；或者如果您有其他终端或电脑，" +
        "您可以将生成的二维码发到这些终端上之后用本机扫码付款；" +
        "如果以上条件都不具备，您还可以将保存的二维码发给身边亲友或熟人的手机后，" +
        "用本机扫码支付也可以。"

    // %.2f 是格式占位：把"当前额度"按两位小数填进去。
    const val BALANCE_LINE = "您的当前额度为%.2f元"

    const val WORKING_BALANCE = "正在查询…"

    const val QR_REFRESH = "付款码有效期只有2小时，过期后可点这里重新生成"
    const val MSG_QR_FAILED = "二维码没能生成，请退出后重试。"

    const val WORKING_CREATE = "正在下单…"
    // %.2f：到账后的额度。
    const val PAID_DONE = "充值成功！您的当前额度为%.2f元。"
    /**
     * Variant of PAID_DONE with no placeholder, for a success message that shows no amount.
     */
    const val PAID_DONE_NO_AMOUNT = "充值成功！"

    const val PAY_PENDING = "还没收到付款成功通知，可能是网络延迟，请稍等一会儿"
    const val PAY_UNKNOWN = "暂时查不到这一单的状态，稍后再看。"

    const val MSG_NEED_AMOUNT = "请先填写充值金额。"
    const val MSG_AMOUNT_RANGE = "充值金额需要在 5 元到 1000 元之间。"
    const val MSG_CREATE_FAILED = "下单没能完成，请稍后再试。"
    const val MSG_BALANCE_FAILED = "暂时查不到余额，请稍后再试。"

    const val BTN_GOT_IT = "知道了"

    /** 桌面端的充值步骤说明。 */
    const val PAY_STEPS_DESKTOP =
        "充值步骤：\n" +
        "① 先在上面充值输入框中填写您要充值的金额后点击右边的确认键。\n" +
        "② 完成上面第一步后本页面会出现付款二维码，请用手机微信扫码付款。\n" +
        "③ 付款完成后本页面会自动查询到账情况，您也可以点击“查询余额”查看。"
}

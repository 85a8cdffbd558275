package com.zaltetor.huibrain2.ui

/** 认证相关的规则（长度、校验、解析）：纯逻辑、无界面依赖。
 * 凡是要摆到界面上的话——提示语、按钮字、错误短句——一律放在 AuthTexts。 */
object AuthRules {
    /** 登录页默认是否选中「手机号」Tab；默认走「邮箱」Tab。 */
    const val DEFAULT_PHONE_TAB = false

    /** 验证码位数。 */
    const val CODE_LENGTH = 6

    /** 新密码最少位数。 */
    const val MIN_PASSWORD = 8

    /** 重发验证码等待秒数。 */
    const val RESEND_SECONDS = 60

    /** 本端的条款版本号。 */
    const val CONSENT_VERSION = 5

    // ------------- 手机号 -------------

    /** 手机号规整：去掉空格 / 横线 / 括号等非数字，13 位且以 86 开头时丢掉国家码。
     * 规整后须是 1 开头、第二位为 3-9 的 11 位号码，过不了返回 null。 */
    fun normPhone(raw: String): String? {
        // Keeps digits only, so "+86 138-0013-8000" becomes "8613800138000" (13 digits), and the
        // "86" is then cut to "13800138000".
        var d = raw.filter { it.isDigit() }
        if (d.length == 13 && d.startsWith("86")) d = d.substring(2)   // +86 / 86 国家码丢掉
        // The length check runs first, so d[1] is never read on short input; empty or blank input
        // returns null.
        val ok = d.length == 11 && d[0] == '1' && d[1] in '3'..'9'
        return if (ok) d else null
    }

    /** 账号是「手机号账号」还是「邮箱账号」——非空白且不含 @ 的算手机号账号。 */
    fun isPhoneAccount(account: String?): Boolean = !account.isNullOrBlank() && "@" !in account

    // ------------- 邮箱 -------------

    /** 邮箱「长得对不对」：要有 @、最后一个 @ 后得有点、不能以 @ 开头、不能以 . 结尾。
     * 这只是本地粗查，让打错字的人当场看到提示。 */
    fun emailLooksRight(email: String): Boolean =
        ("@" in email)
            && ("." in email.substringAfterLast("@"))
            && !email.startsWith("@")
            && !email.endsWith(".")

    // ------------- 手机号展示 -------------

    /** 手机号掩码成「138****0000」的样子（首 3 + 尾 4）；不是 11 位数字就原样给回去。 */
    fun maskPhone(phone: String): String {
        // Requiring 11 digits keeps take/takeLast from overlapping, e.g. "13812345678" becomes
        // "138****5678".
        return if (phone.length == 11 && phone.all { it.isDigit() })
            phone.take(3) + "****" + phone.takeLast(4)
        else phone
    }
}

/*
 * Keeps every fixed on-screen string for login, registration, password recovery and the account
 * area as compile-time constants, grouped by screen, while validation logic stays in AuthRules.
 * Only HINT_SET_PASSWORD reads from AuthRules; the other texts carry their numbers literally.
 */
package com.zaltetor.huibrain2.ui

/** 认证相关的界面文案：登录页、注册 / 找回密码、账号区弹窗等摆到界面上的文字，都从这里取。 */
object AuthTexts {
    // ------------- 登录页 -------------

    /** 登录页顶部的品牌名。 */
    const val BRAND = "huibrain"

    /** 品牌副标语。 */
    const val SLOGAN = "您的专属 AI 伙伴"

    /**
     * Placeholders for the email and password inputs on the login page.
     */
    const val HINT_EMAIL = "邮箱"
    const val HINT_PASSWORD = "请输入密码"

    /** 登录按钮。 */
    const val BTN_LOGIN = "登录"

    /** 登录页「忘记密码？｜还没有账号？立即注册」链条。 */
    const val LINK_FORGOT = "忘记密码？"
    const val LINK_DIVIDER = "｜"
    const val LINK_REGISTER = "还没有账号？立即注册"

    // ------------- 注册 / 找回密码 -------------

    const val TITLE_REGISTER = "注册"
    const val TITLE_FORGOT = "找回密码"

    // ------------- 注册 / 找回密码的按钮与输入提示 -------------

    const val BTN_SEND_CODE = "获取验证码"

    /** 重发倒计时的前缀和后缀，中间拼剩余秒数。 */
    const val BTN_RESEND_PREFIX = "重新获取（"
    /**
     * With 42 seconds left, prefix + 42 + suffix gives the countdown label; the suffix starts with
     * a space and the prefix ends in a full-width parenthesis.
     */
    const val BTN_RESEND_SUFFIX = " 秒）"

    /**
     * Writes 6 literally instead of reading AuthRules.CODE_LENGTH, so it needs a manual edit if
     * that length changes.
     */
    const val HINT_CODE = "邮箱收到的 6 位验证码"
    /**
     * A const val may interpolate another const val, so this stays a compile-time constant and
     * follows MIN_PASSWORD, e.g. 8.
     */
    const val HINT_SET_PASSWORD = "设置密码（至少 ${AuthRules.MIN_PASSWORD} 位）"
    const val HINT_CONFIRM = "再输一遍密码"
    const val BTN_REGISTER = "注册"
    const val BTN_RESET = "重设密码"

    // ------------- 账号区 -------------

    /** 账号区修改密码的标题。 */
    const val TITLE_CHANGE_PWD = "修改密码"

    // 注销账号确认弹窗：告知不可逆，并列出会一并清空的本机数据
    const val NOTE_DELETE_ACCOUNT = "注销后，您的账号将被永久删除且无法恢复，本机的聊天记录、记忆和知识库也会一并清空。请输入登录密码确认注销。"

    /** 注销时的密码输入框提示。 */
    const val HINT_DELETE_PASSWORD = "登录密码"

    const val BTN_CONFIRM_DELETE = "确认注销"

    /** 注销弹窗的「取消」文字按钮。 */
    const val LINK_CANCEL = "取消"

    // ------------- 校验提示语 -------------

    /** 邮箱「长得对不对」校验不过时的提示。 */
    const val MSG_EMAIL_INVALID = "请输入正确的邮箱地址。"

    /** 设新密码两次输入对不上时的提示。 */
    const val MSG_PASSWORD_MISMATCH = "两次输入的密码不一样。"

    // ------------- 手机号登录 -------------

    /** 登录页两个 Tab 的标签。 */
    const val TAB_PHONE = "手机号登录"
    const val TAB_EMAIL = "邮箱登录"

    /** 输入框提示语：手机号；短信验证码。 */
    const val HINT_PHONE = "手机号"
    const val HINT_SMS_CODE = "短信验证码"

    /** 手机号登录页上的提示：未注册的手机号验证后会自动注册。 */
    const val NOTE_PHONE_AUTO_REGISTER = "未注册的手机号验证后将自动注册。"

    /** 手机号格式不对时的提示。 */
    const val MSG_PHONE_INVALID = "请输入正确的手机号。"

    /** 注销弹窗的手机号变体：用短信验证码确认注销。 */
    const val NOTE_DELETE_ACCOUNT_PHONE = "注销后，您的账号将被永久删除且无法恢复，本机的聊天记录、记忆和知识库也会一并清空。请输入短信验证码确认注销。"

    // 本机存有另一个账号的资料时的提示：继续登录会清空这些资料。手机端与桌面端各一套措辞。
    const val OWNER_CONFLICT_PHONE = "这台手机上存有另一个账号的小慧资料（聊天记录、记忆和知识库）。继续登录，这些资料将被全部清除，无法恢复。如需保留，请取消，改用原账号登录。清除后小慧会重新启动，请再登录一次。"
    /**
     * Unlike the phone text, this one adds project data to the list and drops the note that the
     * app restarts.
     */
    const val OWNER_CONFLICT_DESKTOP = "这台电脑上存有另一个账号的小慧资料（聊天记录、记忆、知识库和项目资料等）。继续登录，这些资料将被全部清除，无法恢复。如需保留，请取消，改用原账号登录。清除后请再登录一次。"
    const val BTN_WIPE_AND_CONTINUE = "清除并继续"
}

/*
 * Holds the fixed Chinese labels, prompts and confirm texts for the settings page and its log and
 * account sub-pages. It also has one helper that formats the log size for display.
 */
package com.zaltetor.huibrain2.ui

/** 设置页的文字资源。 */
object SettingsTexts {
    const val SETTINGS_TITLE = "设置"

    const val LABEL_ENTRY_FEED = "知识投喂"
    const val LABEL_ENTRY_MEMORY = "记忆管理"
    const val LABEL_ENTRY_KNOWLEDGE = "知识库管理"
    const val ARROW = "＞"

    const val LABEL_ENTRY_STATUS = "关于小慧——使用须知"
    const val LABEL_ENTRY_ACCOUNT = "账号管理"
    const val LABEL_ENTRY_CONTACT = "联系我们"
    const val LABEL_ENTRY_UPDATE = "检查更新"

    const val LABEL_ENTRY_LOGOUT = "退出登录"
    const val LABEL_ENTRY_LOG = "系统日志"
    const val LABEL_ENTRY_PAY = "充值"

    // 系统日志子页
    const val LABEL_LOG_SIZE = "当前大小"
    const val LABEL_LOG_EXPORT = "导出"
    const val LABEL_LOG_CLEAR = "清空"
    const val LOG_CLEAR_CONFIRM = "清空后无法恢复，确定清空吗？"

    /**
     * Below 102400 bytes the size is shown in whole KB, e.g. 51200 gives 50 KB. From there it
     * switches to MB with one decimal, e.g. 102400 gives 0.1 MB and 1048576 gives 1.0 MB.
     */
    fun logSize(bytes: Long): String =            // 日志体量：<100K 用 KB，≥100K 用 MB
        if (bytes < 100 * 1024) "%.0f KB".format(bytes / 1024.0)
        else "%.1f MB".format(bytes / 1024.0 / 1024.0)
    // 导出前警告
    const val LOG_EXPORT_WARNING = "日志里可能包含您的对话内容，请只发给可信的人。"
    // 异常兜底提示
    const val GENERIC_SYSTEM_ERROR = "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！"

    const val LABEL_ACCOUNT_EMAIL = "邮箱"
    const val LABEL_ACCOUNT_PHONE = "手机号"
    const val LABEL_PHONE_UNBOUND = "未绑定"

    const val LABEL_ENTRY_CHANGE_PWD = "修改密码"
    const val LABEL_ENTRY_DELETE_ACCOUNT = "注销账号"
    const val LOGOUT_CONFIRM = "退出后需要重新登录，确定要退出吗？"
    const val LABEL_LOGOUT_OK = "退出"

    const val UPDATE_PREFIX = "当前版本 "
}

/*
 * Builds an export file name from a reply's first non-blank line followed by the formatted date.
 */
package com.zaltetor.huibrain2.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导出文件名：取首个非空行（去掉 Markdown 标题的 #），截 24 字，
 * 文件名非法字符换成空格，后接 yyyyMMdd 日期；标题为空时只用日期。
 */
object ExportNames {
    fun forReply(text: String, now: Date = Date()): String {
        val raw = text.lineSequence()
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
            .replace(Regex("^#+\\s*"), "")
            .take(24)
        // 文件名非法字符换成空格
        val clean = Regex("[/\\\\:*?\"<>|\\n\\r\\t]").replace(raw, " ").trim()
        val date = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now)
        // A title such as "# a/b" becomes "a b" plus a space and the date; a blank title leaves
        // just the date.
        return if (clean.isBlank()) date else "$clean $date"
    }
}

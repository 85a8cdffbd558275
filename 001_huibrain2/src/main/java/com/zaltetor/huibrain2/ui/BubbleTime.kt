/*
 * Builds the bubble time label from a message, creating a new formatter on each call that uses the
 * device's default time zone.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.data.Message
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 气泡时间栏的文字：格式 yyyy/MM/dd HH:mm；用户消息有重发时间时取重发时间，否则取 timestamp。 */
object BubbleTime {
    /** 时间格式串。 */
    const val PATTERN: String = "yyyy/MM/dd HH:mm"

    /** 算时间字符串，不缓存。时间戳 <= 0 给空串。 */
    fun of(m: Message): String {
        // Non-user messages ignore resentAt.
        val t = if (m.isUser) (m.resentAt ?: m.timestamp) else m.timestamp
        return if (t <= 0) "" else SimpleDateFormat(PATTERN, Locale.CHINA).format(Date(t))
    }
}

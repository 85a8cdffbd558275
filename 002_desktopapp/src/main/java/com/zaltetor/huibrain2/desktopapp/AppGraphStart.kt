package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.data.Message

/**
 * Combining step used by `AppGraph.start`: passes the message list through unchanged
 * and ignores the second value.
 */
internal suspend fun keepMessages(messages: List<Message>, letterTraceTick: Int): List<Message> = messages

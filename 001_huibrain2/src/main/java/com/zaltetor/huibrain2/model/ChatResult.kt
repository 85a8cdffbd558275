/*
 * Holds the text a model call returns, plus token usage when known.
 */
package com.zaltetor.huibrain2.model

data class ChatResult(
    val text: String,
    val usage: TokenUsage? = null,
)

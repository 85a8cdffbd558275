/*
 * Holds prompt and completion token counts, attached optionally to a search result.
 */
package com.zaltetor.huibrain2.model

data class TokenUsage(val promptTokens: Int, val completionTokens: Int)

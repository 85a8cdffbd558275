/*
 * Holds one web page's title, URL, text, two character counts, a nullable pick flag and failure
 * reason, all with defaults.
 */
package com.zaltetor.huibrain2.model

data class WebPage(
    val title: String = "",
    val url: String = "",
    val text: String = "",
    val totalChars: Int = 0,
    val givenChars: Int = 0,
    val picked: Boolean? = null,
    /** 打开失败时的原因，默认 null。 */
    val failed: String? = null,
)

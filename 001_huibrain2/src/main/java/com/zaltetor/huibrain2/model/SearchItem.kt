package com.zaltetor.huibrain2.model

/** 联网搜索结果项。 */
data class SearchItem(
    val title: String,
    val url: String,
    val siteName: String,
    val date: String,
    val authority: String,
    val text: String,
)

/*
 * Holds a search answer's text, plus optional sources, token usage and items.
 */
package com.zaltetor.huibrain2.model

data class SearchResult(
    val content: String,
    val sources: List<SearchSource> = emptyList(),
    val usage: TokenUsage? = null,
    val items: List<SearchItem> = emptyList(),
)

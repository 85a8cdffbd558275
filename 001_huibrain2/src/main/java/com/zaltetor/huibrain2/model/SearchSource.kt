/*
 * Pairs a cited source's title with its URL.
 */
package com.zaltetor.huibrain2.model

data class SearchSource(val title: String, val url: String)

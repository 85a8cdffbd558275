package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.SearchResult

/** 联网搜索：委托 VendorClient */
internal suspend fun webSearch(client: VendorClient, model: String, apiKey: String,
                                query: String, sites: List<String>, timeWindow: Pair<String?, String?>?): SearchResult =
    client.webSearch(model, apiKey, query, sites, timeWindow)

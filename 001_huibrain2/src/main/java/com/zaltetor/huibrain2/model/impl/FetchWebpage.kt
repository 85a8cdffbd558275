package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.WebPage

/** 阅读网页：委托 VendorClient */
internal suspend fun fetchWebpage(client: VendorClient, model: String, apiKey: String, url: String, focus: String): WebPage =
    client.fetchWebpage(model, apiKey, url, focus)

package com.zaltetor.huibrain2.model.impl

/** 文本 embedding：委托 VendorClient.embed */
internal suspend fun embedText(client: VendorClient, model: String, apiKey: String, text: String): FloatArray =
    client.embed(model, apiKey, text)

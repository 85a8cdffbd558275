package com.zaltetor.huibrain2.model.impl

/** 生成图像：返回图像字节 */
internal suspend fun generateImageBytes(client: VendorClient, model: String, apiKey: String, prompt: String, size: String): ByteArray =
    client.generateImage(model, apiKey, prompt, size)

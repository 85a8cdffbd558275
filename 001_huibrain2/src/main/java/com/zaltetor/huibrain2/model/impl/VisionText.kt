package com.zaltetor.huibrain2.model.impl

/** 图像理解：返回完整文本 */
internal suspend fun visionText(client: VendorClient, model: String, apiKey: String, images: List<ByteArray>,
                                 prompt: String, enableThinking: Boolean, onChunk: ((String) -> Unit)?): String =
    client.vision(model, apiKey, images, prompt, enableThinking, onChunk)

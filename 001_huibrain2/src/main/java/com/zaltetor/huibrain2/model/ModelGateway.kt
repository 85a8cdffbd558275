package com.zaltetor.huibrain2.model

/**
 * 模型网关：按能力划分的云端模型调用接口。
 */
interface ModelGateway {
    /** 该能力是否已有可用入口。 */
    fun isAvailable(capability: Capability): Boolean

    /** LLM 对话。request 已携带 capability，本方法不再接收。 */
    suspend fun chat(request: ChatRequest, onChunk: ((String) -> Unit)? = null): ChatResult

    /** 视觉分析（图片 + 文本）。 */
    suspend fun vision(
        images: List<ByteArray>,
        prompt: String,
        enableThinking: Boolean,
        onChunk: ((String) -> Unit)? = null,
        onRetry: (suspend (attempt: Int, reason: String?) -> Unit)? = null,
    ): VisionResult

    /** 文本嵌入。 */
    suspend fun embed(text: String): FloatArray

    /** 联网搜索。 */
    suspend fun webSearch(
        query: String,
        onRetry: (suspend (attempt: Int, reason: String?) -> Unit)? = null,
        sites: List<String> = emptyList(),
        timeWindow: Pair<String?, String?>? = null,
    ): SearchResult

    /** 截取网页正文；默认实现不支持。 */
    suspend fun fetchWebpage(url: String, focus: String): WebPage =
        throw UnsupportedOperationException("这个网关没有接读网页")

    /** 图片生成。 */
    suspend fun generateImage(prompt: String, size: String? = null): ImageResult

    /** 图片内容审核。 */
    @Throws(ModelError.NotConfigured::class)
    suspend fun moderateImage(prompt: String): ModerationResult
}

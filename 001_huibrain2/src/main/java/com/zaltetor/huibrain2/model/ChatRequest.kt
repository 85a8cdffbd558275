package com.zaltetor.huibrain2.model

/**
 * LLM 调用入参。
 */
data class ChatRequest(
    val tier: ModelTier,
    val purpose: ChatPurpose,
    val systemPrompt: String,
    val userContent: String,
    val tools: List<ToolSpec> = emptyList(),
    val executeTool: suspend (name: String, arguments: String) -> String,
    val onToolTrace: (ToolTraceRecord) -> Unit = {},
    val onPhaseChanged: ((phaseLabel: String, modelName: String, detail: String?) -> Unit)? = null,
    val onRetry: (suspend (attempt: Int, reason: String?) -> Unit)? = null,
    /**
     * 思考过程的流式话语回调；不需要时为 null。
     */
    val onProcessTalk: ((text: String) -> Unit)? = null,
)

package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.ChatRequest
import org.json.JSONArray

/** 单轮对话（含 tools），返回 StreamedTurn */
internal suspend fun chatTurn(
    client: VendorClient,
    model: String,
    apiKey: String,
    request: ChatRequest,
    conversation: JSONArray,
    onChunk: ((String) -> Unit)?
): StreamingResponseParser.StreamedTurn =
    client.chatOnce(model, apiKey, request.systemPrompt, conversation.toString(), request.tools, onChunk, request.purpose)

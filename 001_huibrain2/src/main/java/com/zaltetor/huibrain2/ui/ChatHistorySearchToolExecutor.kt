/*
 * Runs a keyword search over local chat history for the model. The query comes from the JSON field
 * "query". A parse failure is logged and treated like a blank query, which returns a retry message
 * without searching.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/** 翻阅聊天记录的处理器：在本地聊天记录里查找关键字，并把命中结果拼成文字。 */
internal class ChatHistorySearchToolExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val query = try {
            JSONObject(argumentsJson).optString("query", "")
        } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "search_chat_history 参数解析失败：${e.javaClass.simpleName}")
            ""
        }
        if (query.isBlank()) {
            return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        }
        // 顺手把这次查找的关键字铺到底部栏。
        desk.phaseBar.detail("chat_search", query)
        val outcome = desk.chatSearch.search(query)
        // The count shown adds up both hit lists in the outcome.
        desk.phaseBar.note(PhaseCatalog.foundLine("翻到【N】处相关的聊天", "没找到相关的聊天记录", outcome.hits.size + outcome.toolHits.size))
        return desk.buildChatSearchText(outcome)
    }
}

/*
 * Handles search_knowledge. It reads the query and an optional docId, shows the query on the
 * progress bar, runs the desk's knowledge search, and notes how many hits it found. It returns the
 * text that the desk builds from the search outcome.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/**
 * search_knowledge 能力执行：按问题查知识库（「我存的东西里有没有」）。
 *
 * 依赖 ToolDesk 的 knowledgeSearch / phaseBar / buildKnowledgeSearchText。
 */
internal class SearchKnowledgeExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val obj = try { JSONObject(argumentsJson) } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "search_knowledge 参数解析失败：${e.javaClass.simpleName}")
            null
        }
        val query = obj?.optString("query", "") ?: ""
        // A blank docId becomes null, so the search is not limited to one document.
        val docId = obj?.optString("docId", "")?.takeIf { it.isNotBlank() }
        // A blank query returns before the progress bar is touched.
        if (query.isBlank()) {
            return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        }
        desk.phaseBar.detail("knowledge_search", query)
        val outcome = desk.knowledgeSearch.search(query, docId = docId)
        // The hit count decides whether the found or the not-found phrase is shown.
        desk.phaseBar.note(PhaseCatalog.foundLine(
            "在知识库里找到【N】段相关内容",
            "知识库里没找到相关内容",
            outcome.hits.size
        ))
        return desk.buildKnowledgeSearchText(outcome)
    }
}

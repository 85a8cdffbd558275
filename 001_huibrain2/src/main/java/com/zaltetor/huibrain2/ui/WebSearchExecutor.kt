/*
 * Runs a web search: it parses the arguments, collects optional site filters and a time window,
 * calls the gateway, posts a count or a no-result note to the phase bar, and returns either the
 * formatted items or text built from the content and sources.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

// web_search 工具：解析参数后调用网关搜索，并把结果整理成文本。
internal class WebSearchExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        // Bad JSON is logged and replaced by an empty object, so the blank-query check below
        // rejects the call.
        val args = try { JSONObject(argumentsJson) } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "web_search 参数解析失败：${e.javaClass.simpleName}")
            JSONObject("{}")
        }
        // Blank or missing entries are dropped, and a missing array gives no site filter.
        val sites = args.optJSONArray("sites")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optString(it).trim().takeIf { s -> s.isNotEmpty() } } } ?: emptyList()
        val window = args.optJSONObject("time_window")?.let {
            // Blank bounds become null, and the pair is kept only if at least one bound is
            // present; a start with no end gives (start, null).
            Pair(it.optString("start").trim().takeIf { s -> s.isNotEmpty() }, it.optString("end").trim().takeIf { s -> s.isNotEmpty() }).takeIf { (a, b) -> a != null || b != null }
        }
        val query = args.optString("query", "")
        if (query.isBlank()) return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        desk.phaseBar.detail("web_search", query)
        val res = desk.gateway.webSearch(query, sites = sites, timeWindow = window)
        // No-result note only when both items and content are empty; content alone posts no note.
        if (res.items.isNotEmpty()) {
            desk.phaseBar.note(PhaseCatalog.foundLine("搜到【N】条结果", "没搜到结果", res.items.size))
        } else if (res.content.isBlank()) {
            desk.phaseBar.note("没搜到结果")
        }
        // Items take priority; otherwise sources are passed as title/url pairs.
        return when {
            res.items.isNotEmpty() -> WebSearchTexts.formatItems(res.items)
            else -> desk.buildSearchResultText(res.content, res.sources.map { Pair(it.title, it.url) })
        }
    }
}

/*
 * Reads a web page for the read_webpage tool. It parses the JSON arguments, checks the url, shows
 * the host on the desk's progress bar, fetches the page through the gateway with an optional
 * focus, and returns the formatted page text. Unparseable arguments or an empty url return a retry
 * message without touching the progress bar.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import java.net.URI
import org.json.JSONObject

/**
 * read_webpage 能力执行：按网址读取网页文字，可带 focus 交给 gateway。
 * 记 detail / 失败都走 ToolDesk 的 phaseBar。
 */
internal class ReadWebpageExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val obj = try { JSONObject(argumentsJson) } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "read_webpage 参数解析失败：${e.javaClass.simpleName}")
            null
        }
        // The url is trimmed first, so a url of only spaces counts as empty.
        val url = obj?.optString("url", "")?.trim().orEmpty()
        val focus = obj?.optString("focus", "")?.trim().orEmpty()
        if (obj == null || url.isEmpty()) {
            return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        }
        if (!WebSearchTexts.urlLooksOk(url)) {
            desk.phaseBar.stepFailed("read_webpage")
            return "这个网址格式不对，读取不了；只能读 http 或 https 开头的完整网址。"
        }
        // 进度条上优先显示主机名，解析不了就显示整个网址
        val host = runCatching { URI(url).host }.getOrNull()
        desk.phaseBar.detail("read_webpage", host ?: url)
        val page = desk.gateway.fetchWebpage(url, focus)
        // A failed or blank page is only marked on the bar; it is still formatted and returned to
        // the caller.
        if (page.failed != null || page.text.isBlank()) {
            desk.phaseBar.stepFailed("read_webpage")
        }
        return WebSearchTexts.formatPage(page)
    }
}

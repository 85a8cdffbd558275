/*
 * Fetches a stored tool result's full text, looked up by its character count. The "chars" JSON
 * field defaults to 0 when it is missing or fails to parse, and it must be positive before the
 * repository lookup runs.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/** 翻阅工具结果的处理器：根据字数，把对应记录的原文取回来拼成文字。 */
internal class FetchToolResultToolExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val chars = try {
            JSONObject(argumentsJson).optInt("chars", 0)
        } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "fetch_tool_result 参数解析失败：${e.javaClass.simpleName}")
            0
        }
        if (chars <= 0) {
            return "请告诉我你要取回的那条记录的字数，不然我没法帮你调取原文。"
        }
        return desk.buildToolResultText(desk.repository.getToolResultFullText(chars))
    }
}

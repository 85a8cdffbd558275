/*
 * Exports markdown to Word with the chart pool through the desk, but refuses unless the Word spec
 * was read this turn or when the markdown is blank.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/** 导出 Word；须先读过写作规范 */
class WordExportExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val args = runCatching { JSONObject(argumentsJson) }.getOrNull()
        val md = args?.optString("markdown").orEmpty().trim()
        val title = args?.optString("title").orEmpty().trim()
        // This check precedes the blank check, so blank content without a spec read still gets the
        // spec message.
        if (!desk.wordSpecReadThisTurn) return "还没有读过Word写作规范，请先用 read_word_spec 读一遍。"
        if (md.isEmpty()) return "没有收到要导出的内容。"
        val charts = desk.chartPool()  // 取绘图池，随文一并导出
        return desk.produceWord(md, title, charts)
    }
}

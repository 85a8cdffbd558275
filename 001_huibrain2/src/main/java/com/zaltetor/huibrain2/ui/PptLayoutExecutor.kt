/*
 * Runs the layout preview tool: it reads the markdown argument, refuses it when the text is empty
 * or when the spec has not been read this turn, marks the shared desk as previewed, and returns a
 * layout report built over the desk's chart pool.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

// preview_ppt_layout 工具：预排 PPT 版面并返回排版回执。
internal class PptLayoutExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON gives null args, so the blank-text reply is returned instead of throwing.
        val args = runCatching { JSONObject(argumentsJson) }.getOrNull()
        val md = args?.optString("markdown").orEmpty().trim()
        if (md.isEmpty()) return "没有收到PPT文稿。"
        if (!desk.pptSpecReadThisTurn) return "还没有读过PPT写作规范，请先用 read_ppt_spec 读一遍。"
        // Set before the report is built; PptProducerExecutor checks this flag on the same desk.
        desk.pptPreviewedThisTurn = true
        val pool = desk.chartPool()
        return PptLayoutReport.build(md, pool.charts, pool.fresh)
    }
}

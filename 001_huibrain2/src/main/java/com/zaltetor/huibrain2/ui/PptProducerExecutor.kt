/*
 * Produces the PPT only after three checks pass in order: non-empty markdown, the spec read this
 * turn, and a layout preview this turn. Both flags live on the shared ToolDesk and are set
 * elsewhere. The markdown, the possibly empty title and the chart pool then go to desk.producePpt,
 * whose text is returned.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

// 生成 PPT 的工具：须先读过写作规范并预排过版面。
internal class PptProducerExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        // Unparseable arguments become null, so both strings end up empty and the first check
        // rejects the call.
        val args = runCatching { JSONObject(argumentsJson) }.getOrNull()
        val md = args?.optString("markdown").orEmpty().trim()
        val title = args?.optString("title").orEmpty().trim()
        if (md.isEmpty()) return "没有收到PPT文稿。"
        if (!desk.pptSpecReadThisTurn) return "还没有读过PPT写作规范，请先用 read_ppt_spec 读一遍。"
        if (!desk.pptPreviewedThisTurn) return "这一轮还没有预排过版面，现在出片是看不见每页排成什么样的。请先用 preview_ppt_layout 预排一遍，照回执把版面看过，再来生成。"
        val pool = desk.chartPool()
        return desk.producePpt(md, title, pool)
    }
}

/*
 * Answers a tool call by filtering the ledger snapshot's outputs on optional keyword, date and
 * type arguments, then formats at most ten matches as text lines under a count header.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/** 按关键词、日期、类型查询台账中的成品 */
class OutputQueryExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON leaves args null, so every filter is empty and all outputs match.
        val args = runCatching { JSONObject(argumentsJson) }.getOrNull()
        val keyword = args?.optString("keyword").orEmpty().trim()
        val date = args?.optString("date").orEmpty().trim()
        // Type matches either the kind's enum name or its label, ignoring case.
        val type = args?.optString("type").orEmpty().trim().lowercase()
        val snap = desk.ledger.snapshot()
        val hits = snap.outputs().filter { o ->
            (keyword.isEmpty() || o.fileName.contains(keyword, ignoreCase = true)) &&
                (date.isEmpty() || desk.sameDay(date, o.trace.startedAt)) &&
                (type.isEmpty() ||
                    o.kind.name.equals(type, ignoreCase = true) ||
                    o.kind.label.equals(type, ignoreCase = true))
        }
        if (hits.isEmpty()) return "没有查到符合条件的成品。"
        // With 15 hits, only the first 10 are listed and the header reports 15 found, 10 shown.
        val show = hits.take(10)
        val more = if (hits.size > show.size) "查到 %d 份成品，下面是最近的 %d 份（从新到旧）：".format(hits.size, show.size) else "查到 %d 份成品（从新到旧）：".format(hits.size)
        return more + "\n" + show.joinToString("\n") { o ->
            "编号 %d｜%s｜%s｜%s".format(o.id, OutputLedger.minuteOf(o.trace.startedAt), o.kind.label, o.fileName) +
                if (o.exists()) "" else "（原件已不在%s上）".format(if (desk.isDesktop) "电脑" else "手机")
        }
    }
}

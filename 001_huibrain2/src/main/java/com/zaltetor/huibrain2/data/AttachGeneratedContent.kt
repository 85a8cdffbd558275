/*
 * Matches successful tool traces to messages of the same turn and attaches their output to
 * non-user rows. Traces are fetched once by tool name and narrowed to turns in the list and to the
 * resend window. They are then sorted into per-turn buckets by tool, and letter traces are merged
 * into one card per turn before the list is rebuilt.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.ui.SupportDesk

/**
 * 给列表里的小怡消息（非用户行）按 turn 补配本轮工具产物：图表规格、生图图路、落盘文件路径、致开发者信卡片。
 * 只取状态为 ok 的 tool_trace，且 turn 必须在列表里。
 *
 * 时间窗：用户行带 resentAt 的 turn，只认 startedAt 不早于 resentAt 的 trace；没有 resentAt 的 turn 全收。
 * 四类都没配到时原样返回列表；配到的消息复制一份再写字段，不改原对象。
 */
suspend fun TurnRepository.attachGeneratedContent(list: List<Message>): List<Message> {
    val turnIds = list.mapTo(HashSet()) { it.turnId }
    // Maps turnId to resentAt for user rows that have one; a turn missing from this map gets no
    // time window.
    val resendAt = list.asSequence().filter { it.isUser }
        .mapNotNull { m -> m.resentAt?.let { m.turnId to it } }
        .toMap()   // 同 turn 多条用户行取最后一个
    // In the filter, a turn with no resentAt makes the let-expression null, which is not false, so
    // the trace passes. With resentAt 1000, a trace started at 900 yields false and is dropped.
    val traces =
        toolTraceDao.getOkByToolNames(
            listOf(RENDER_CHART_TOOL, GENERATE_IMAGE_TOOL, "write_to_developer") +
                FILE_OUTPUT_TOOLS
        ).filter { tr ->
            tr.turnId in turnIds && resendAt[tr.turnId]?.let { tr.startedAt >= it } != false
        }
    val charts = mutableMapOf<String, MutableList<String>>()
    val images = mutableMapOf<String, MutableList<String>>()
    val files = mutableMapOf<String, MutableList<String>>()
    val letterTraces = mutableMapOf<String, MutableList<ToolTrace>>()
    traces.forEach { tr ->
        when (tr.toolName) {
            RENDER_CHART_TOOL -> charts.getOrPut(tr.turnId) { mutableListOf() } += tr.argumentsJson
            // The path is whatever follows IMAGE_PATH_MARK. Without the mark, substringAfter
            // returns the empty default and the trace adds nothing.
            GENERATE_IMAGE_TOOL ->
                tr.resultSummary.substringAfter(IMAGE_PATH_MARK, "").takeIf { it.isNotBlank() }
                    ?.let { images.getOrPut(tr.turnId) { mutableListOf() } += it }
            in FILE_OUTPUT_TOOLS ->
                tr.resultSummary.substringAfter(IMAGE_PATH_MARK, "").takeIf { it.isNotBlank() }
                    ?.let { files.getOrPut(tr.turnId) { mutableListOf() } += it }
            "write_to_developer" -> letterTraces.getOrPut(tr.turnId) { mutableListOf() } += tr
        }
    }
    // 每个 turn 的致开发者信 trace 交给 SupportDesk 合成一张卡；合成不出的 turn 跳过
    val supportCards = letterTraces.mapNotNull { (turnId, trs) ->
        SupportDesk.cardOf(turnId, trs)?.let { turnId to it }
    }.toMap()
    if (charts.isEmpty() && images.isEmpty() && files.isEmpty() && supportCards.isEmpty()) return list
    // Every non-user row of a turn receives the same bucket lists, so two reply rows in one turn
    // carry the same content.
    return list.map { m ->
        val c = if (m.isUser) null else charts[m.turnId]
        val im = if (m.isUser) null else images[m.turnId]
        val fl = if (m.isUser) null else files[m.turnId]
        val sc = if (m.isUser) null else supportCards[m.turnId]
        if (c.isNullOrEmpty() && im.isNullOrEmpty() && fl.isNullOrEmpty() && sc == null) m
        else m.copy().apply {
            if (!c.isNullOrEmpty()) chartSpecJson = c
            if (!im.isNullOrEmpty()) imagePaths = im
            if (!fl.isNullOrEmpty()) filePaths = fl
            if (sc != null) supportLetter = sc
        }
    }
}

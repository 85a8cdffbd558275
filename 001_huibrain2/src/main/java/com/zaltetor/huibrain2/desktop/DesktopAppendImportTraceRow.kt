/*
 * Migrates one tool_traces row for a Merger, rewriting argumentsJson for tools in OUTPUT_ID_TOOLS
 * and recording the new local id in traceMap.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.desktop.DesktopAppendImport.MEDIA_TOOLS
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.Merger
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.OUTPUT_ID_TOOLS
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.Row

/**
 * 迁移一条工具轨迹：本机已有同一轮的轨迹则跳过，否则插入并记下本机新 id。
 * 返回值表示这一行是否是成功的媒体工具调用。
 */
internal suspend fun Merger.traceRow(r: Row, dstTraceTurns: HashSet<String>): Boolean {
    // A row without a turnId is dropped and never counts as media.
    val turn = r.str("turnId") ?: return false
    if (turn in dstTraceTurns) return false
    val tool = r.str("toolName")
    if (tool in OUTPUT_ID_TOOLS) {
        r.values["argumentsJson"] = rewriteOutputId(r.str("argumentsJson"))
    }
    // traceMap maps the backup's id to the id that insert returns.
    traceMap[r.long("id")] = insert("tool_traces", r)
    return tool in MEDIA_TOOLS && r.str("resultStatus") == "ok"
}

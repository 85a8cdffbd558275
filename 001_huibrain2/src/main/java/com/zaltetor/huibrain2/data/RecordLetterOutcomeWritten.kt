package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.ui.SupportDesk

/**
 * 记录致开发者信的处理结果：在该 turn 下写一行 write_to_developer 的 tool_trace，不往对话里加消息。
 * argumentsJson 是 SupportDesk.outcomeJson，resultSummary 是 SupportDesk.outcomeSummary，startedAt 取写入时刻。
 * 该 turn 下没有用户行时不写，回 false。
 */
suspend fun TurnRepository.recordLetterOutcomeWritten(
    turnId: String,
    letter: SupportDesk.Letter,
    email: String,
    state: SupportDesk.CardState,
): Boolean {
    // turn 下找不到用户行就不落这条 trace
    if (chatEventDao.countUserRowOfTurn(turnId) == 0) return false
    // Status "ok" and the current startedAt let attachGeneratedContent pick this trace up. Its
    // start time is not earlier than any resentAt already set on the turn.
    toolTraceDao.insert(
        ToolTrace(
            turnId = turnId,
            roundIndex = 0,
            toolName = "write_to_developer",
            argumentsJson = SupportDesk.outcomeJson(letter, email),
            resultSummary = SupportDesk.outcomeSummary(state),
            resultStatus = "ok",
            startedAt = System.currentTimeMillis(),
            durationMs = 0L,
        ),
    )
    return true
}

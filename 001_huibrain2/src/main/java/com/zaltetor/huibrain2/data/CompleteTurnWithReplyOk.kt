/*
 * Turns applyDraftPairUpdate's false into a thrown DraftPairAborted, so a normal return is always
 * true. Because of the ordering, reply rows are inserted only after the user-row update succeeds.
 */
package com.zaltetor.huibrain2.data

/**
 * 完成一轮：先把用户行改写为最终内容并转为发送中，再追加小怡的回复行。
 *
 * 成功回 true；applyDraftPairUpdate 返回 false 时抛 [TurnRepository.DraftPairAborted]，不写回复行。
 */
suspend fun TurnRepository.completeTurnWithReplyOk(
    turnId: String,
    finalUserContent: String,
    warnings: List<String>,
    replyContent: String,
): Boolean {
    if (!applyDraftPairUpdate(turnId, finalUserContent, toSending = true, caller = "completeTurnWithReply", warnings = warnings)) throw TurnRepository.DraftPairAborted()
    insertXiaohuiRows(turnId, replyContent)
    return true
}

/*
 * Stops after the user-row rewrite with toSending false. A false result becomes DraftPairAborted,
 * so any value actually returned is true.
 */
package com.zaltetor.huibrain2.data

/**
 * 改写草稿的用户行，不转为发送中。
 * 成功回 true；applyDraftPairUpdate 返回 false 时抛 [TurnRepository.DraftPairAborted]。
 */
suspend fun TurnRepository.editDraftOk(
    turnId: String,
    newContent: String,
    warnings: List<String>,
): Boolean {
    if (!applyDraftPairUpdate(turnId, newContent, toSending = false, caller = "editDraft", warnings = warnings)) throw TurnRepository.DraftPairAborted()
    return true
}

/*
 * Records each conversation turn as a user row and a reply row in both the messages and
 * chat_events tables, plus tool traces, and reads them back for context, search and recovery. A
 * turn starts as a pair of draft user rows under a fresh UUID turnId. editDraft and
 * completeTurnWithReply then change both user rows through applyDraftPairUpdate inside tx.run.
 * When either table misses, they throw DraftPairAborted to roll the whole transaction back, and
 * they log the collected warnings only after the transaction ends. buildShortTermContext reads an
 * anchored window of chat_events and swaps older long entries for digest stubs, and
 * getToolResultFullText finds traces whose argument or result text has an exact character count.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.TxRunner
import com.zaltetor.huibrain2.ui.ResultBlock
import com.zaltetor.huibrain2.ui.SupportDesk
import com.zaltetor.huibrain2.utils.CjkTokenizer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * db supplies every DAO used here, and tx groups writes so that they commit or roll back together.
 */
class TurnRepository(
    private val db: AppDatabase,
    private val tx: TxRunner
) {
    private val messageDao = db.messageDao()
    internal val chatEventDao = db.chatEventDao()
    internal val toolTraceDao = db.toolTraceDao()
    internal val RENDER_CHART_TOOL = "render_chart"
    internal val GENERATE_IMAGE_TOOL = "generate_image"
    internal val FILE_OUTPUT_TOOLS = setOf("generate_ppt", "export_word", "export_excel", "send_output", "edit_output")
    internal val IMAGE_PATH_MARK = "\u0001IMG:"

    /**
     * Gets the chat, message, trace, knowledge, profile and feedback DAOs, so that
     * cancelTaskAndErase can erase one turnId across all of them in a single call.
     */
    private val deletionRegistry = DeletionRegistry(
        chatEventDao = chatEventDao,
        messageDao = messageDao,
        toolTraceDao = toolTraceDao,
        knowledgeDocumentDao = db.knowledgeDocumentDao(),
        knowledgeChunkDao = db.knowledgeChunkDao(),
        profileFactDao = db.profileFactDao(),
        memoryFeedbackDao = db.memoryFeedbackDao()
    )

    data class RecoverableDraft(val turnId: String, val messageId: Long, val content: String)

    /**
     * 草稿对更新在事务体内中止用：抛出后事务回滚，外层只捕获它并返回 false。
     */
    private class DraftPairAborted : Exception()

    companion object {
        // Default window size for buildShortTermContext, counted in turns and not in rows.
        const val SHORT_TERM_ROUNDS = 40
        const val ANCHOR_PERIOD = 50
        const val SHORT_TERM_CONTEXT_HEADER = "【短期记忆（保证对话连贯性）】"
        const val FETCH_SCAN_LIMIT = 200
        const val TRACE_ARGS_LABEL = "交给工具的内容："
        const val TRACE_RESULT_LABEL = "工具返回："
        // %d takes the full character count, and getToolResultFullText(chars) looks traces up by
        // that same count to return the untruncated text.
        const val TOOL_ARGS_TRUNCATED =
            "（内容共%d字，这里只收了开头。完整原文在账上——搜到这条记录，就能取回全文。）"
        const val TOOL_RESULT_TRUNCATED =
            "（结果共%d字，这里只收了开头。完整原文在账上——搜到这条记录，就能取回全文。）"
        // Character count that content must exceed before it can be replaced by
        // STUB_TEMPLATE_DIGEST. The turn must also be more than STUB_GRACE_ROUNDS turns from the
        // end of the window.
        const val STUB_THRESHOLD = 300
        const val STUB_GRACE_ROUNDS = 3
        const val STUB_TEMPLATE_DIGEST =
            "（更早有一段长内容，要点是：{d}。需要会话原文可用 search_chat_history 找回。）"
    }

    val allMessagesFlow: Flow<List<Message>> = messageDao.getAllMessages()

    val letterTraceTick: Flow<Int> = toolTraceDao.countByToolFlow("write_to_developer")

    suspend fun startUserTurn(
        content: String,
        attachmentNames: String? = null,
        displayText: String? = null
    ): String = withContext(Dispatchers.IO) {
        // Generated before the transaction so both rows share it, and returned so callers can pass
        // it to editDraft, markResent or completeTurnWithReply.
        val turnId = UUID.randomUUID().toString()
        // Both draft inserts commit together, so a draft never exists in only one of the two
        // tables.
        tx.run {
            messageDao.insert(
                Message(
                    content = content,
                    isUser = true,
                    status = "draft",
                    turnId = turnId,
                    attachmentNames = attachmentNames,
                    displayText = displayText
                )
            )
            chatEventDao.insert(
                ChatEvent(
                    turnId = turnId,
                    role = "user",
                    content = content,
                    status = "draft",
                    ftsText = CjkTokenizer.tokenize(content)
                )
            )
        }
        turnId
    }

    /**
     * 编辑草稿：同一个事务里 chat_events、messages 两张表的 user 行一起改。
     *
     * 返回值：true = 两张表都改成功；false = 任一张表找不到这一行或更新
     * 影响 0 行，此时事务整体回滚。
     */
    suspend fun editDraft(turnId: String, newContent: String): Boolean = withContext(Dispatchers.IO) {
        // Warnings are gathered instead of logged, so nothing is written to the log from inside
        // the transaction body.
        val warnings = mutableListOf<String>()
        val ok = try {
            tx.run {
                val updated = applyDraftPairUpdate(turnId, newContent, finalize = false, op = "editDraft", warnings)
                // Throwing is what makes tx.run roll back. applyDraftPairUpdate can return false
                // after one table was already updated, and the throw undoes that write.
                if (!updated) throw DraftPairAborted()
                updated
            }
        } catch (e: DraftPairAborted) {
            false
        }
        // 警告在事务结束后统一输出
        warnings.forEach { FileLogger.w("TurnRepository", it) }
        ok
    }

    suspend fun markResent(turnId: String, resentAt: Long): Boolean = withContext(Dispatchers.IO) {
        // Runs outside a transaction and touches only the messages user row, so chat_events gets
        // no resend stamp.
        val affected = messageDao.markResent(turnId, resentAt)
        if (affected == 0) {
            // 这一行已不是 draft 时补戳不生效，只留日志
            FileLogger.w("TurnRepository", "markResent: messages 更新影响0行(turnId=$turnId)，这一行可能已经不是draft了；气泡按全挂显示")
        }
        affected > 0
    }

    /**
     * 用户内容定稿并写入小灰的回复，在同一个写事务里完成。
     *
     * 返回值：true = 两张表（chat_events/messages）的 user 行都更新成功；
     * false = 任一张表没命中，事务整体回滚，小灰的回复也不入库。
     */
    suspend fun completeTurnWithReply(
        turnId: String,
        finalUserContent: String,
        replyContent: String
    ): Boolean = withContext(Dispatchers.IO) {
        val warnings = mutableListOf<String>()
        val ok = try {
            tx.run {
                if (!applyDraftPairUpdate(turnId, finalUserContent, finalize = true, op = "completeTurnWithReply", warnings)) {
                    throw DraftPairAborted()
                }
                // Runs only after both user rows were finalized, so an aborted turn stores no
                // reply either.
                insertXiaohuiRows(turnId, replyContent)
                true
            }
        } catch (e: DraftPairAborted) {
            false
        }
        warnings.forEach { FileLogger.w("TurnRepository", it) }
        ok
    }

    /**
     * 同步更新 chat_events 和 messages 里这一轮的 user 行。两张表都命中且都
     * 更新成功才返回 true；问题写进 warnings，由调用方在事务外输出。
     */
    private suspend fun applyDraftPairUpdate(
        turnId: String,
        content: String,
        finalize: Boolean,
        op: String,
        warnings: MutableList<String>
    ): Boolean {
        // Takes the first user-role row for this turnId in each table.
        val chatEvent = chatEventDao.getByTurnId(turnId).find { it.role == "user" }
        val msg = messageDao.getByTurnId(turnId).find { it.isUser }
        if (chatEvent == null) {
            warnings.add("$op: 在chat_events里找不到turnId=${turnId}对应的user行")
        }
        if (msg == null) {
            warnings.add("$op: 在messages里找不到turnId=${turnId}对应的user行")
        }
        // Both lookups are reported before returning, so a turn missing from both tables yields
        // two warnings.
        if (chatEvent == null || msg == null) {
            return false
        }

        // ftsText is re-tokenized from the new content, so search matches the edited text, and
        // finalize goes to both DAOs.
        val chatEventAffected = chatEventDao.updateDraftContent(
            chatEvent.id,
            content,
            CjkTokenizer.tokenize(content),
            finalize
        )
        val msgAffected = messageDao.updateDraftContent(
            msg.id,
            content,
            finalize
        )
        if (chatEventAffected == 0) {
            warnings.add("$op: chat_events更新影响0行(turnId=$turnId, id=${chatEvent.id})，这一行可能已经不是draft状态了")
        }
        if (msgAffected == 0) {
            warnings.add("$op: messages更新影响0行(turnId=$turnId, id=${msg.id})，这一行可能已经不是draft状态了")
        }
        // 两边都命中才算成功
        if (chatEventAffected == 0 || msgAffected == 0) {
            warnings.add("$op: 两张表未能同步生效，本次改动已整体回滚(turnId=$turnId)")
            return false
        }
        return true
    }

    /**
     * 写入小灰的定稿回复：messages 一行、chat_events 一行。
     */
    private suspend fun insertXiaohuiRows(turnId: String, content: String) {
        messageDao.insert(
            Message(
                content = content,
                isUser = false,
                status = "final",
                turnId = turnId
            )
        )
        chatEventDao.insert(
            ChatEvent(
                turnId = turnId,
                role = "xiaohui",
                content = content,
                status = "final",
                ftsText = CjkTokenizer.tokenize(ResultBlock.strip(content))
            )
        )
    }

    suspend fun saveStandaloneXiaohuiMessage(content: String): String = withContext(Dispatchers.IO) {
        // Creates a turn that has reply rows only, with no user row, so applyDraftPairUpdate would
        // find nothing for this turnId.
        val turnId = UUID.randomUUID().toString()
        tx.run {
            insertXiaohuiRows(turnId, content)
        }
        turnId
    }

    suspend fun recordToolTrace(
        turnId: String,
        roundIndex: Int,
        toolName: String,
        argumentsJson: String,
        resultSummary: String,
        resultStatus: String,
        startedAt: Long,
        durationMs: Long
    ) {
        // A single insert with no tx wrapper.
        withContext(Dispatchers.IO) {
            toolTraceDao.insert(
                ToolTrace(
                    turnId = turnId,
                    roundIndex = roundIndex,
                    toolName = toolName,
                    argumentsJson = argumentsJson,
                    resultSummary = resultSummary,
                    resultStatus = resultStatus,
                    startedAt = startedAt,
                    durationMs = durationMs
                )
            )
        }
    }

    suspend fun cancelTaskAndErase(turnId: String): DeletionResult = withContext(Dispatchers.IO) {
        deletionRegistry.deleteAll(turnId)
    }

    /**
     * 组短期记忆段落：返回带角色标签的字符串，无内容时返回空串。
     *
     * 起始位：总轮数不超过 rounds 时从 0 开始；否则
     * start = (totalTurns-rounds)/ANCHOR_PERIOD*ANCHOR_PERIOD，按 ANCHOR_PERIOD 对齐。
     *
     * 距末轮超过 STUB_GRACE_ROUNDS 轮、超过 STUB_THRESHOLD 字且已有要点的内容
     * 换成要点 stub；只改输出副本，不碰 chat_events 原文。
     *
     * excludeTurnId：要排除的轮次；传 null 不过滤。
     */
    suspend fun buildShortTermContext(excludeTurnId: String?, rounds: Int = SHORT_TERM_ROUNDS): String {
        return withContext(Dispatchers.IO) {
            // Example with rounds=40: 95 turns gives start (55/50)*50 = 50, a 45-turn window; 130
            // turns gives (90/50)*50 = 50, an 80-turn window. The start stays put until the turn
            // count crosses the next multiple of ANCHOR_PERIOD.
            val totalTurns = chatEventDao.countTurns()
            val winStart = if (totalTurns <= rounds) 0
            else ((totalTurns - rounds) / ANCHOR_PERIOD) * ANCHOR_PERIOD
            // The count argument reaches the last turn. Exclusion happens after the fetch, so it
            // shrinks the window and does not pull in an earlier turn.
            val pageTurnIds = chatEventDao.getTurnIdsFrom(winStart, totalTurns - winStart)
                .filter { excludeTurnId == null || it != excludeTurnId }
            // Empty results return "" without the header.
            if (pageTurnIds.isEmpty()) return@withContext ""
            val events = chatEventDao.getByTurnIds(pageTurnIds)
            if (events.isEmpty()) return@withContext ""
            // 距末轮几轮：末轮=0、末轮前=1…；超 3 轮才给换要点资格
            val maxIdx = pageTurnIds.size - 1
            // Example with 5 turn ids: indexes 0 to 4 map to 4, 3, 2, 1, 0, so only the first turn
            // (4 > 3) may be stubbed. An event whose turnId is missing from the map (null) counts
            // as old enough.
            val roundsFromEnd = pageTurnIds.withIndex().associate { (i, id) -> id to (maxIdx - i) }
            val body = events.joinToString("\n\n") { e ->
                val stub = roundsFromEnd[e.turnId].let { it == null || it > STUB_GRACE_ROUNDS }
                    && e.content.length > STUB_THRESHOLD && !e.digest.isNullOrBlank()
                val text = if (stub) buildStub(e.digest!!) else e.content
                // tool_trace rows already carry their own labels, so only other roles get a
                // "role：" prefix.
                when (e.role) {
                    "tool_trace" -> text
                    else -> "${e.role}：$text"
                }
            }
            // Repeats the stub predicate from the join above; if one changes, the other must
            // change too, or the logged count drifts.
            val stubCount = events.count { e ->
                roundsFromEnd[e.turnId].let { it == null || it > STUB_GRACE_ROUNDS }
                    && e.content.length > STUB_THRESHOLD && !e.digest.isNullOrBlank()
            }
            // Counts entries that are old and long enough but stay verbatim because they lack a
            // digest; tool_trace rows are left out.
            val gapCount = events.count { e ->
                roundsFromEnd[e.turnId].let { it == null || it > STUB_GRACE_ROUNDS }
                    && e.content.length > STUB_THRESHOLD && e.role != "tool_trace" && e.digest.isNullOrBlank()
            }
            // The log compares raw content size against the emitted body, which includes stub text
            // and role labels but not the header.
            val totalChars = events.sumOf { it.content.length }
            FileLogger.d(
                "TurnRepository",
                "上下文出门：共 ${events.size} 条，其中 $stubCount 条换成要点" +
                    "（另有 $gapCount 条长内容尚无要点、照原文）；原文约 $totalChars 字 → 出门约 ${body.length} 字"
            )
            "$SHORT_TERM_CONTEXT_HEADER\n$body"
        }
    }

    /** 构造 stub：把去掉首尾空白的要点填进模板。 */
    private fun buildStub(digest: String): String {
        // replace substitutes every "{d}" occurrence in the template.
        val d = digest.trim()
        return STUB_TEMPLATE_DIGEST.replace("{d}", d)
    }

    /**
     * isArguments tells whether argumentsJson (true) or resultSummary (false) had the requested
     * length.
     */
    data class FullText(val trace: ToolTrace, val isArguments: Boolean)

    /**
     * 按字符数找回工具参数或结果的全文：先在最近 FETCH_SCAN_LIMIT 条 trace 里
     * 找 argumentsJson 或 resultSummary 长度正好相等的，返回全部命中；
     * 一条都没命中时再扫全库。
     */
    suspend fun getToolResultFullText(chars: Int): List<FullText> = withContext(Dispatchers.IO) {
        /**
         * A single trace can yield two entries when both its fields have the requested length.
         */
        val near = toolTraceDao.getRecent(FETCH_SCAN_LIMIT).flatMap { t -> fullTextMatches(chars, t) }
        if (near.isNotEmpty()) return@withContext near
        // 全库扫：两边长度都 > chars 的先排掉，剩下的逐条 getById 拿全文再比对
        toolTraceDao.getAllForBothLengthScan()
            .filter { s -> !(s.chars > chars && s.argChars > chars) }
            .map { row -> toolTraceDao.getById(row.id) }
            .mapNotNull { it }
            .flatMap { fullTextMatches(chars, it) }
    }

    private fun fullTextMatches(chars: Int, t: ToolTrace): List<FullText> {
        // Traces with roundIndex below 1 never match, in both the recent scan and the full scan.
        if (t.roundIndex < 1) return emptyList()
        return buildList {
            if (t.argumentsJson.length == chars) add(FullText(t, true))
            if (t.resultSummary.length == chars) add(FullText(t, false))
        }
    }

    /**
     * 把信稿的处理结果写进这一轮；这一轮已不在时不写，只留日志。
     */
    suspend fun recordLetterOutcome(
        turnId: String,
        letter: SupportDesk.Letter,
        email: String,
        state: SupportDesk.CardState
    ) {
        withContext(Dispatchers.IO) {
            // The Boolean comes back out of the transaction, so the warning is logged after it
            // ends.
            val written = tx.run {
                recordLetterOutcomeWritten(turnId, letter, email, state)
            }
            if (!written) {
                FileLogger.w("TurnRepository", "信稿结果落库时这一轮已不在，这一笔不写")
            }
        }
    }

    /**
     * 取最新一行 user 草稿，没有则返回 null。
     */
    suspend fun findRecoverableDraft(): RecoverableDraft? = withContext(Dispatchers.IO) {
        // Fields come from the messages row, so messageId is a messages id and not a chat_events
        // id.
        val draft = messageDao.getLatestUserDraft() ?: return@withContext null
        RecoverableDraft(draft.turnId, draft.id, draft.content)
    }

    suspend fun getMessageCount(): Int = withContext(Dispatchers.IO) {
        messageDao.getCount()
    }

    suspend fun getOkTraces(toolNames: List<String>): List<ToolTrace> = withContext(Dispatchers.IO) {
        toolTraceDao.getOkByToolNames(toolNames)
    }

    suspend fun getResentAt(turnId: String): Long? = withContext(Dispatchers.IO) {
        // Null both when the turn has no user row and when it was never marked resent.
        messageDao.getByTurnId(turnId).find { it.isUser }?.resentAt
    }
}

/*
 * Runs one incremental pass that turns new chat records into stored profile facts, using the
 * shared progress row from MemoryExtractionCursorDao. runOnce reads the cursor, loads a batch of
 * later chat events, groups the user and xiaohui lines into numbered rounds, and sends them to the
 * gateway as one prompt. extractBatch and parseDrafts turn the reply into drafts whose round
 * numbers point back into that numbering. Each accepted draft becomes one fact plus one audit
 * record. A failed model call or an unparsable reply leaves the cursor where it was.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.ChatRequest
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.model.ModelTier
import com.zaltetor.huibrain2.ui.ResultBlock
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 记忆提炼后台任务：
 * 1. 从聊天记录游标（`MemoryExtractionCursor.lastSuccessCursor`，按 `chat_events.id`）往后读至多 [BATCH_SIZE] 条记录；
 * 2. 只取 user / xiaohui 两种角色，按"轮"分组编号，交轻档模型提炼，模型输出 JSON 数组（事实 + 来源轮号）；
 * 3. 每条提炼结果去重后写成 predicate="对话记要" 的 [ProfileFact]，并写一条 `ADD` 审计；
 * 4. 推进游标 markSuccess；提炼失败则 markFailure 并返回 RETRY。
 */
object MemoryExtractionJob {

    private const val TAG = "MemoryExtraction"

    /** 每批最多处理多少条记录。多批下一批继续。 */
    private const val BATCH_SIZE = 40

    /** 提炼用轻档模型。 */
    private val TIER = ModelTier.LIGHT

    /** 提炼出的事实统一用的 predicate。 */
    private const val PREDICATE_ROUND = "对话记要"

    /**
     * 单次提炼。**JobResult**：
     * - SUCCESS：无新记录（游标不动），或本批已处理 → 游标推进到本批末
     * - RETRY：读游标 / 读记录失败（游标不动），或提炼失败（记 markFailure）
     */
    suspend fun runOnce(
        db: AppDatabase,
        gateway: ModelGateway
    ): JobResult {
        val chat = db.chatEventDao()
        val profile = db.profileFactDao()
        val feedback = db.memoryFeedbackDao()
        val cursorDao = db.memoryExtractionCursorDao()

        // 1) 取游标——没有就创建一条默认的并写入
        val cursor = try {
            // Creating and upserting the default row here is what lets the later markSuccess and
            // markFailure UPDATEs find a row to change.
            cursorDao.get() ?: MemoryExtractionCursor().also { cursorDao.upsert(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "取游标失败：${e.javaClass.simpleName}")
            return JobResult.RETRY
        }

        // 2) 读增量窗口：游标之后的若干聊天记录（至多 BATCH_SIZE 条）
        val maxId = try { chat.getMaxId() ?: 0L } catch (e: Exception) { return JobResult.RETRY }
        // Example: a cursor of 120 and a maxId of 120 means nothing new, so the job ends without
        // touching the row.
        if (maxId <= cursor.lastSuccessCursor) {
            // 无新增记录 → 直接当成功（游标不动）
            return JobResult.SUCCESS
        }
        val batch: List<ChatEvent> = try {
            // BATCH_SIZE caps a single pass. Records past the cap are left for the next run, which
            // starts from the cursor this pass stores.
            chat.getByIdRange(cursor.lastSuccessCursor, maxId, BATCH_SIZE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "读聊天记录失败：${e.javaClass.simpleName}")
            return JobResult.RETRY
        }
        if (batch.isEmpty()) {
            // 空批当成功（游标不动）
            return JobResult.SUCCESS
        }

        // 3) 按 turnId 轮分组（只收 user/xiaohui 两种角色的消息）
        val rounds = batch
            .filter { it.role == "user" || it.role == "xiaohui" }
            .groupBy { it.turnId }
            .toList()
            .sortedBy { it.second.minOf { ev -> ev.timestamp } }
        // Rounds are ordered by their earliest timestamp, not by turnId. If the batch holds only
        // rows of other roles, nothing is sent to the model, but the cursor still moves past those
        // rows.
        if (rounds.isEmpty()) {
            // 本批没有对话行，无需提炼；推进游标跳过它们
            val newCursor = batch.maxOf { it.id }
            cursorDao.markSuccess(newCursor, System.currentTimeMillis())
            return JobResult.SUCCESS
        }

        // 4) 组装 prompt 正文：每轮编号，轮内按时间排列用户句和小慧句
        val roundList: List<Triple<Int, String, List<ChatEvent>>> = rounds.mapIndexed { idx, entry ->
            val (turnId, lines) = entry
            val sortedLines = lines.sortedBy { it.timestamp }
            // The position in the sorted list becomes the round number: three rounds are numbered
            // 1, 2 and 3. The model's turns values must use these same numbers.
            Triple(idx + 1, turnId, sortedLines)
        }
        // 每轮格式：`【第 N 轮｜yyyy年MM月dd日 HH:mm】\n用户：...\n小慧：...`，时间取本轮最早一条记录
        val promptBody = roundList.joinToString("\n\n") { (no, _, lines) ->
            val ts = lines.minOf { it.timestamp }
            // TIME_FORMAT renders the stamp in the device's default time zone.
            val stamp = TIME_FORMAT.format(Date(ts))
            val body = lines.joinToString("\n") { line ->
                // 用户保留原文；小慧的回复剥掉结果区块；单条截断到 2000 字
                val who = if (line.role == "user") "用户" else "小慧"
                // Each line is cut to its first 2000 characters after stripping, so a line adds at
                // most 2000 characters plus its label to the prompt.
                val said = if (line.role == "user") line.content else ResultBlock.strip(line.content)
                "$who：${said.take(2000)}"
            }
            "【第 $no 轮｜$stamp】\n$body"
        }

        // 5) 调轻档模型提炼——输出结构化数组（每条 turns + summary）
        val drafts: List<Draft> = try {
            extractBatch(gateway, promptBody)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val cls = e.javaClass.simpleName
            FileLogger.w(TAG, "提炼失败：$cls")
            // The exception's class name is stored as the failure reason. The cursor stays put, so
            // the same batch is offered again on the next run.
            cursorDao.markFailure(cls, System.currentTimeMillis())
            return JobResult.RETRY
        }

        // 6) 去重+落盘：每条 draft 的 turns → 对应轮的 ChatEvent ids；判重用 value 去首尾空白后相等
        var added = 0
        var skipped = 0
        for (d in drafts) {
            // Round numbers that were not in the prompt match nothing; for example, 7 matches
            // nothing when only 5 rounds were sent. A draft with no matching round is dropped.
            val covered = roundList.filter { (no, _, _) -> d.turns.contains(no) }
            if (covered.isEmpty()) continue
            val allLines = covered.flatMap { it.third }
            val srcIds = allLines.map { it.id }
            // The fact's createdAt is the earliest timestamp among its covered rounds, so it
            // records when the conversation happened, not when extraction ran.
            val happenedAt = allLines.minOf { it.timestamp }
            try {
                // 去重：同 predicate 已有相同 value 的事实 → 跳过本条
                val existing = profile.getByPredicateForDedup(PREDICATE_ROUND)
                if (existing.any { sameValue(it.valueJson, d.summary) }) {
                    skipped++
                    continue
                }
                val id = UUID.randomUUID().toString()
                val fact = ProfileFact(
                    id = id,
                    subject = "user",
                    predicate = PREDICATE_ROUND,
                    valueJson = d.summary,
                    status = "IMPLIED_ACTIVE",
                    confidence = 0.7f,
                    sourceEventIds = JSONArray(srcIds).toString(),
                    createdAt = happenedAt,
                    updatedAt = System.currentTimeMillis()
                )
                // The fact and its audit entry are separate inserts. If the audit insert throws,
                // the fact already written stays, and added is not incremented.
                profile.insert(fact)
                // 审计 ADD
                feedback.insert(
                    MemoryFeedback(
                        factId = id,
                        action = "ADD",
                        detailJson = JSONObject().apply {
                            put("by", "extraction_worker")
                            put("turns", JSONArray(d.turns))
                        }.toString()
                    )
                )
                added++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.w(TAG, "入库单条失败：${e.javaClass.simpleName}")
                // 不 return RETRY——单条失败不阻断整批（其它条继续入库并推进游标）
            }
        }

        // 7) 推游标到本批末（无论 added 几条；跳过的条也不再重试）
        val newLast = batch.maxOf { it.id }
        // Uses the largest id in the batch rather than the last element, so the order of the
        // getByIdRange results does not matter.
        cursorDao.markSuccess(newLast, System.currentTimeMillis())
        FileLogger.d(TAG, "提炼完成：新增 $added 条，跳过重复 $skipped 条")
        return JobResult.SUCCESS
    }

    // ---- 解析 & 对比 ----------------------------------------

    private data class Draft(
        /** 事实对应的来源轮号（1-based，对齐 prompt 里的"第 N 轮"）。*/
        val turns: List<Int>,
        /** 一句话事实。 */
        val summary: String
    )

    /** 剥掉 ```json 标记后解析；缺字段 / 太短 / 无有效轮号的条目跳过，整体格式坏 → 记录后抛出异常。*/
    private fun parseDrafts(raw: String): List<Draft> {
        return try {
            val t = raw.trim()
                .removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
            val arr = JSONArray(t)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val summary = o.optString("summary").trim()
                // Summaries of four characters or fewer are dropped; five or more are kept.
                if (summary.length <= 4) return@mapNotNull null
                val turnsArr = o.optJSONArray("turns")
                val turns = if (turnsArr == null) emptyList() else (0 until turnsArr.length()).mapNotNull {
                    // Entries that are not integers fall back to -1, and those and any
                    // non-positive values fail the filter, so turns [0, 2, "x"] becomes [2].
                    turnsArr.optInt(it, -1).takeIf { n -> n > 0 }
                }
                if (turns.isEmpty()) null else Draft(turns, summary)
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "提炼结果解析失败：${e.javaClass.simpleName}")
            // A malformed reply is rethrown, so runOnce records the failure, keeps the cursor and
            // returns RETRY.
            throw e
        }
    }

    /**
     * Only surrounding whitespace is ignored: " abc " equals "abc", but a change in case or inner
     * spacing counts as a new value.
     */
    private fun sameValue(a: String, b: String): Boolean = a.trim() == b.trim()

    private val TIME_FORMAT = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA)

    private suspend fun extractBatch(
        gateway: ModelGateway,
        body: String
    ): List<Draft> {
        val result = gateway.chat(
            ChatRequest(
                tier = TIER,
                purpose = ChatPurpose.EXTRACT,
                systemPrompt = EXTRACTION_PROMPT,
                userContent = body,
                executeTool = { _, _ -> "" }
            )
        )
        // Parsing errors propagate from here into the catch in runOnce.
        return parseDrafts(result.text)
    }
}

/** 提炼用的提示词：要求模型输出 turns + summary 的 JSON 数组。 */
private const val EXTRACTION_PROMPT =
    "要用自然词义对每一轮的对话进行归纳与整理，不能损失核心内容与意思，谈话中有时间、地点和人物的必须提炼到，" +
        "谈论的具体话题或主要意思必须有，每段提炼事实必须带时间戳。提炼的主要目的是提高后续的检索效率，让后续的回忆和检索能从简短的描述中快速获得事实。" +
        "如果前后多轮对话谈论的是一个很具体的事情且边界清晰，也可以对多轮对话的整体事实进行一次提炼。\n" +
        "下面是若干轮对话，每轮标着它的编号和发生时间。\n" +
        "输出JSON数组，每条形如：{\"turns\":[轮号...],\"summary\":\"这段提炼出来的描述\"}。\n" +
        "turns 填这条描述覆盖了哪几轮（一轮就填一个，合并几轮就填几个）。没什么值得记的轮次可以不出现在结果里。\n" +
        "只输出JSON本身，不要任何解释文字。"

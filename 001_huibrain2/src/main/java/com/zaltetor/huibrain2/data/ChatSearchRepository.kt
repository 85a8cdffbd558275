/*
 * Searches stored chat events for a query by running three ranked channels (embedding cosine
 * similarity, full-text match through FtsQuery, and a keyword lookup over legacy rows) and fusing
 * them with Reciprocal Rank Fusion. It then scans earlier tool-call arguments in a separate
 * channel. search runs on the IO dispatcher. Each channel catches its own failures, adds a short
 * problem sentence and falls back to an empty list, so the other channels still count;
 * cancellation is rethrown. The fused top hits are handed to searchToolArgs so that tool calls
 * already visible as chat hits are not returned twice.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.FtsQuery
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.utils.CjkTokenizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 聊天记录检索仓储。
 *
 * 混合检索 = **语义通道 + 全文通道 + 老记录兜底通道**，用 Reciprocal Rank Fusion 融合：
 * - **语义通道**：query 向量化后对带向量的记录算余弦相似度，降序取前 [CHANNEL_CANDIDATE_LIMIT] 条；
 *   **单条向量解不出 → 跳过该条**；**通道本身失败 → 仅本通道降级 `vectorChannelOk=false`**，其余通道继续；
 * - **全文通道**：经 [FtsQuery.matchDocIds] 在 `chat_events_fts` 上取前 [CHANNEL_CANDIDATE_LIMIT] 条；
 * - **老记录兜底通道**：对还没建好索引的老记录按关键词匹配，融合权重 0.5；
 * - RRF 融合：score += w/(RRF_K + rank + 1)，rank 从 0 起，各通道分数求和后取融合 top。
 *
 * 另有工具内容通道（[searchToolArgs]），结果单独放进 [Outcome.toolHits]，不参与 RRF 融合。
 */
class ChatSearchRepository(
    private val db: AppDatabase,
    private val gateway: ModelGateway,
    private val fts: FtsQuery,
) {
    private val eventDao = db.chatEventDao()

    data class Hit(val event: ChatEvent, val score: Double)

    data class Outcome(
        val hits: List<Hit>,
        /** 语义通道是否成功跑完（false = 本次结果没用上按意思检索，已经在 problems 里说明）。 */
        val vectorChannelOk: Boolean,
        /** 全文通道是否成功跑完（false = 本次结果没用上字面匹配，已经在 problems 里说明）。 */
        val ftsChannelOk: Boolean,
        /** 本次检索里出问题的通道给模型看的说明短句。 */
        val problems: List<String>,
        /**
         * 工具内容通道：在以前交给工具的内容里额外命中的工具调用记录，**不进 RRF 融合**。
         * 空列表表示本次没有命中。
         */
        val toolHits: List<ToolTrace> = emptyList(),
    )

    companion object {
        private const val TAG = "ChatSearch"
        /** 各通道各取多少候选参与 RRF 融合。 */
        const val CHANNEL_CANDIDATE_LIMIT = 30
        // Rank 0 scores 1/61 ≈ 0.0164 and rank 29 scores 1/90 ≈ 0.0111, so an event found by two
        // channels usually outranks the top event of a single channel.
        const val RRF_K = 60.0

        /**
         * 工具内容通道不检索的工具：检索、读取类等自身不产出内容的工具。
         */
        val TOOL_SEARCH_EXCLUDED = setOf(
            "search_chat_history", "recall_user_profile", "fetch_tool_result",
            "search_knowledge", "get_knowledge_catalog", "read_knowledge_document",
            "find_output", "send_output", "get_output_source",
            "list_project_files", "read_project_file", "list_projects",
        )
        /** 工具内容通道最多返回几条。 */
        const val TOOL_HITS_MAX = 5
        /** 单个分词最多取几行再合流。 */
        const val TOOL_TERM_LIMIT = 20
        /** 分词上限（英文词 + 中文 bigram 合计）。 */
        const val TOOL_TERM_MAX = 10
        /** query 含输出类工具词时，直接取这些工具最近若干条，不依赖 query 词面。 */
        val TOOL_TYPE_WORDS = mapOf(
            "generate_ppt" to listOf("ppt", "幻灯片", "演示文稿", "演示稿"),
            "render_chart" to listOf("图表", "柱状", "折线", "饼图", "条形", "环形"),
            "export_word" to listOf("word", "文档"),
            "export_excel" to listOf("excel", "表格", "电子表"),
            "generate_image" to listOf("图片", "画的图", "画图", "插图", "配图"),
        )
        const val TOOL_TYPE_RECENT = 5
    }

    suspend fun search(query: String, topK: Int = 10): Outcome = withContext(Dispatchers.IO) {
        val problems = mutableListOf<String>()
        // 语义通道：异常就地吞掉并记问题，协程取消照常上抛
        var vectorOk = true
        val vectorRanked: List<ChatEvent> = try {
            val queryVector = gateway.embed(query)
            eventDao.getVectorEvents().mapNotNull { e ->
                val blob = e.vectorBlob ?: return@mapNotNull null
                val vector = VectorCodec.decode(blob) ?: return@mapNotNull null // 跳过脏数据，不中断
                val score = VectorCodec.cosineSimilarity(queryVector, vector)
                // Negative similarities are dropped, so such events never enter this channel; a
                // score of exactly zero is kept.
                if (score < 0f) null else e to score
            }.sortedByDescending { it.second }.take(CHANNEL_CANDIDATE_LIMIT).map { it.first }
        } catch (err: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being counted as a channel failure and
            // lets it propagate out of withContext.
            throw err
        } catch (err: Exception) {
            vectorOk = false // 语义通道整体降级
            problems.add(PROBLEM_VECTOR_FAILED)
            FileLogger.w(TAG, "聊天语义通道失败：${err.javaClass.simpleName}")
            emptyList()
        }
        // 全文通道
        var ftsOk = true
        var ftsRanked = run {
            try {
                val ftsIds = queryFtsIds(query, CHANNEL_CANDIDATE_LIMIT)
                if (ftsIds.isEmpty()) emptyList() else {
                    // getByIds is only used as a lookup, so its row order does not matter.
                    val byId = eventDao.getByIds(ftsIds).associateBy { it.id }
                    // Mapping over ftsIds keeps the FTS rank order. Ids whose row no longer exists
                    // are silently dropped, which shifts later ranks up.
                    ftsIds.mapNotNull { byId[it] }       // FTS 排名顺序
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ftsOk = false                             // 仅全文通道降级，不影响语义结果
                problems.add(PROBLEM_FTS_FAILED)
                FileLogger.w(TAG, "聊天全文通道失败：${e.javaClass.simpleName}")
                emptyList()
            }
        }
        // 老记录兜底通道：按关键词匹配还没建好索引的老记录
        val legacyRanked: List<ChatEvent> = try {
            // Unlike the other two channels, a failure here sets no flag in Outcome; it is
            // reported only through problems.
            eventDao.searchLegacyByKeyword(query.trim(), CHANNEL_CANDIDATE_LIMIT)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problems.add(PROBLEM_LEGACY_FAILED)
            FileLogger.w(TAG, "老记录兜底通道失败：${e.javaClass.simpleName}")
            emptyList()
        }
        // 还有记录没补建索引时提醒模型；查询失败则不提醒
        try {
            val missing = eventDao.countMissingFtsText()
            // The backlog note is only added when the vector channel succeeded. Any failure of the
            // count leaves problems unchanged.
            if (missing > 0 && vectorOk) problems.add(PROBLEM_PARTIAL_VECTOR.replace("{n}", missing.toString()))
        } catch (e: Exception) {
        }

        // RRF：语义、全文通道权重 1.0，老记录兜底通道 0.5
        val fused = linkedMapOf<Long, Double>()
        // When an event appears in several channels, the instance from the last channel that
        // returned it is the one kept.
        val byId = linkedMapOf<Long, ChatEvent>()
        vectorRanked.forEachIndexed { idx, e ->
            fused[e.id] = (fused[e.id] ?: 0.0) + 1.0 / (RRF_K + idx + 1)
            byId[e.id] = e
        }
        ftsRanked.forEachIndexed { idx, e ->
            fused[e.id] = (fused[e.id] ?: 0.0) + 1.0 / (RRF_K + idx + 1)
            byId[e.id] = e
        }
        legacyRanked.forEachIndexed { idx, e ->
            fused[e.id] = (fused[e.id] ?: 0.0) + 0.5 / (RRF_K + idx + 1)
            byId[e.id] = e
        }

        val hits = fused.entries
            .sortedByDescending { it.value }
            .take(topK)
            .mapNotNull { (id, score) -> byId[id]?.let { Hit(it, score) } }

        // 语义、全文两条通道都失败时：问题已由各分支写入 problems，此处只补 error 日志
        if (!vectorOk && !ftsOk) {
            FileLogger.e(TAG, "两条聊天检索通道全部失败")
        }

        // 工具内容通道：异常自吞降级，不影响上面的结果
        val toolHits: List<ToolTrace> = try {
            // The tool channel receives the final fused hits so it can skip calls they already
            // show.
            searchToolArgs(query, hits)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            FileLogger.w(TAG, "工具内容通道失败：${err.javaClass.simpleName}")
            problems.add(PROBLEM_TOOL_FAILED)
            emptyList()
        }

        Outcome(hits, vectorOk, ftsOk, problems, toolHits)
    }

    /**
     * 工具内容通道：在以前交给工具的内容里找和 query 相关的工具调用记录。
     *
     * - 按 [toolTerms] 分词逐个 LIKE 查询（每词最多 [TOOL_TERM_LIMIT] 行，LIKE 通配符已转义），
     *   按命中的分词数计分；跳过 [TOOL_SEARCH_EXCLUDED] 里的工具；
     * - query 含 [TOOL_TYPE_WORDS] 中的输出类词时，补上对应工具最近 [TOOL_TYPE_RECENT] 条（计 0 分）；
     * - 只取 roundIndex ≥ 1 的记录；已作为聊天命中出现过的同一调用不再返回；
     * - 按命中分词数、再按开始时间倒序，最多取 [TOOL_HITS_MAX] 条。
     */
    private suspend fun searchToolArgs(query: String, chatHits: List<Hit>): List<ToolTrace> {
        val traceDao = db.toolTraceDao()
        // 调用 id → (调用记录, 命中的分词数)
        val found = LinkedHashMap<Long, Pair<ToolTrace, Int>>()
        // A trace scores one point for each distinct term whose search returns it. For the query
        // 导出PPT报告, the terms are PPT, 导出 and 报告, so a trace matched by PPT and 报告 scores 2.
        for (term in toolTerms(query)) {
            // escapeLike backslash-escapes backslash, % and _ in the term before it reaches the
            // DAO.
            for (tr in traceDao.searchArgs(escapeLike(term), TOOL_TERM_LIMIT)) {
                if (tr.toolName !in TOOL_SEARCH_EXCLUDED && tr.roundIndex >= 1) {
                    val cur = found[tr.id]
                    found[tr.id] = tr to ((cur?.second ?: 0) + 1)
                }
            }
        }
        // 输出类工具词命中 → 取这些工具最近若干条（不依赖词面）。
        val lower = query.lowercase()
        TOOL_TYPE_WORDS.forEach { (tool, words) ->
            if (words.any { lower.contains(it) }) {
                traceDao.getRecentByTool(tool, TOOL_TYPE_RECENT).forEach { tr ->
                    if (!found.containsKey(tr.id) && tr.roundIndex >= 1) {
                        found[tr.id] = tr to 0
                    }
                }
            }
        }
        // 聊天命中里已经有的同一调用内容不再重复返回
        val shown = chatHits
            .filter { it.event.role == "tool_trace" }
            .map { it.event.turnId to it.event.content }
        return found.values
            .filter { (tr, _) ->
                val prefix = "（本轮调用了${tr.toolName}：交给工具的内容："
                shown.none { (turn, content) -> turn == tr.turnId && content.startsWith(prefix) }
            }
            .sortedWith(compareByDescending<Pair<ToolTrace, Int>> { it.second }.thenByDescending { it.first.startedAt })
            .take(TOOL_HITS_MAX)
            .map { it.first }
    }

    /** 工具通道分词：英文/数字词(≥2) + 中文相邻两字（bigram）；≤ [TOOL_TERM_MAX] 个。 */
    private fun toolTerms(query: String): List<String> {
        val terms = LinkedHashSet<String>()
        // English and digit terms keep their original case. Single characters are skipped by the
        // {2,} quantifier.
        Regex("[A-Za-z0-9]{2,}").findAll(query).forEach { terms.add(it.value) }
        Regex("[\\u4e00-\\u9fff]+").findAll(query).forEach { run ->
            val s = run.value
            // A run of 幻灯片 yields 幻灯 and 灯片. A one-character run yields nothing, because the range
            // is empty.
            for (i in 0 until s.length - 1) terms.add(s.substring(i, i + 2))
        }
        // The set removes duplicates while keeping first-seen order, so English terms are kept
        // before Chinese bigrams when the cap of 10 cuts the list.
        return terms.take(TOOL_TERM_MAX)
    }

    private fun escapeLike(s: String): String =
        s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    private fun queryFtsIds(query: String, limit: Int): List<Long> {
        val match = CjkTokenizer.buildMatchQuery(query)
        // When the tokenizer produces nothing, FTS is not queried and the channel still counts as
        // successful, with no results.
        if (match.isBlank()) return emptyList()    // 分词结果为空时不查询
        return fts.matchDocIds("chat_events_fts", match, limit)
    }

    /**
     * These sentences go into Outcome.problems. In PROBLEM_PARTIAL_VECTOR, {n} is replaced by the
     * count from countMissingFtsText.
     */
    private val PROBLEM_VECTOR_FAILED = "按意思检索这一路没能跑通，本次只用了字面匹配，可能漏掉说法不同但意思相近的内容。"
    private val PROBLEM_FTS_FAILED = "字面匹配这一路没能跑通，本次只用了按意思检索，可能漏掉需要精确对字的内容。"
    private val PROBLEM_TOOL_FAILED = "当时交给工具的内容这一路没能跑通，本次结果里可能缺了以前调用工具时交给工具的内容。"
    private val PROBLEM_LEGACY_FAILED = "还没建好索引的那部分老记录这次没能查到，如果找的是很早以前的事，稍后再试一次。"
    private val PROBLEM_PARTIAL_VECTOR = "有 {n} 条较早的记录还在后台补建索引，暂时只能按原话里的词匹配到——如果这次没找到，换个更接近原话的说法再查一次。"
}

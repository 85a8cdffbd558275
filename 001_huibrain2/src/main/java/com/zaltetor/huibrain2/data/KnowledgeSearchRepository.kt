/*
 * Runs a hybrid search over knowledge chunks. A vector channel ranks stored chunk embeddings by
 * cosine similarity to the query embedding, a full-text channel takes chunk ids from an FTS match,
 * and reciprocal rank fusion merges the two ranked lists. Each channel sits in its own try block,
 * so a failure there leaves that list empty, marks the channel not ok and adds a readable problem
 * line to the Outcome, while the other channel's results still come back. Chunks from pinned
 * documents get a fixed extra score. An optional docId limits both channels to one document.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.FtsQuery
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.utils.CjkTokenizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KnowledgeSearchRepository(
    private val db: AppDatabase,
    private val gateway: ModelGateway,
    private val fts: FtsQuery,
) {
    private val chunkDao = db.knowledgeChunkDao()
    private val documentDao = db.knowledgeDocumentDao()

    /**
     * score is the fused RRF sum plus any pinned boost; fromVector and fromFts are both true when
     * both channels returned the chunk.
     */
    data class Hit(
        val chunk: KnowledgeChunk,
        val score: Double,
        val fromVector: Boolean,
        val fromFts: Boolean,
    )

    /**
     * 一次检索的结果。把成败摊平给调用方看：[vectorChannelOk] / [ftsChannelOk]
     * 分别表示"语义检索这一路跑通没/字面匹配这一路跑通没"，[problems] 是把失败原因
     * 翻成人话的文字。两路检索任何一路失败都不会让整次检索空手——另一路的结果照常出。
     */
    data class Outcome(
        val hits: List<Hit>,
        val vectorChannelOk: Boolean,
        val ftsChannelOk: Boolean,
        val problems: List<String>,
    ) {
        // True when at least one channel failed; hits can still be non-empty in that case.
        val degraded: Boolean get() = !(vectorChannelOk && ftsChannelOk)
    }

    /**
     * Moves the embedding call and all DAO reads onto Dispatchers.IO. Each channel is capped at
     * CHANNEL_CANDIDATE_LIMIT, and topK caps only the fused list.
     */
    suspend fun search(query: String, topK: Int = 8, docId: String? = null): Outcome =
        withContext(Dispatchers.IO) {
            val problems = mutableListOf<String>()
            var vectorOk = true
            var ftsOk = true

            // 向量通道
            val vectorRanked: List<KnowledgeChunk> = try {
                val qEmb = gateway.embed(query)
                val candidates = if (docId != null) {
                    chunkDao.getActiveVectorChunksByDocument(docId)
                } else {
                    chunkDao.getActiveVectorChunks()
                }
                candidates
                    .mapNotNull { chunk ->
                        val blob = chunk.vectorBlob ?: return@mapNotNull null
                        val vec = VectorCodec.decode(blob) ?: return@mapNotNull null
                        val sim = VectorCodec.cosineSimilarity(qEmb, vec)
                        // Chunks with negative similarity are dropped, so they never enter fusion
                        // through the vector side. A chunk whose blob is null or does not decode
                        // is skipped as well.
                        if (sim < 0f) return@mapNotNull null
                        chunk to sim
                    }
                    .sortedByDescending { (_, sim) -> sim }
                    .take(CHANNEL_CANDIDATE_LIMIT)
                    .map { (chunk, _) -> chunk }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled coroutine
                // stops instead of being logged as a channel failure; the other two try blocks use
                // the same pattern.
                throw e
            } catch (e: Exception) {
                vectorOk = false
                problems += PROBLEM_VECTOR_CHANNEL_FAILED
                FileLogger.w(TAG, "向量通道失败：${e.javaClass.simpleName}")
                emptyList()
            }

            // 全文通道
            val ftsRanked: List<KnowledgeChunk> = try {
                val ftsIds = queryFtsIds(query, CHANNEL_CANDIDATE_LIMIT)
                if (ftsIds.isEmpty()) {
                    emptyList()
                } else {
                    // The rows from getByIds are keyed by id and read back in ftsIds order, which
                    // keeps the FTS rank; ids without a row are dropped. The docId filter runs
                    // after the limit of 30, so a one-document search can get fewer FTS
                    // candidates.
                    val map = chunkDao.getByIds(ftsIds).associateBy { it.id }
                    ftsIds.mapNotNull { map[it] }
                        .filter { docId == null || it.sourceDocumentId == docId }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ftsOk = false
                problems += PROBLEM_FTS_CHANNEL_FAILED
                FileLogger.w(TAG, "全文通道失败：${e.javaClass.simpleName}")
                emptyList()
            }

            // 常驻注入：常驻资料的所有片段加固定 RRF 分（相当于"第零排位"）
            // 一次查清常驻资料集合。
            // 查常驻资料这一步自己不能崩——把它包起来：万一出了异常，按"没有常驻资料"
            // 降级处理（score 不加 pinned 加分），不能让一个边角步骤拖垮整次检索、连
            // 正规的向量+全文结果都丢掉。
            val pinnedDocIds: Set<String> = try {
                documentDao.getPinned().map { it.docId }.toSet()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.w(TAG, "取常驻资料清单失败，本次检索不加常驻权重：${e.javaClass.simpleName}")
                emptySet()
            }

            // === RRF 融合 ===
            val rrfScores = LinkedHashMap<Long, Double>()
            val allChunks = LinkedHashMap<Long, KnowledgeChunk>()
            val vecHits = LinkedHashSet<Long>()
            val ftsHits = LinkedHashSet<Long>()

            vectorRanked.forEachIndexed { rank, chunk ->
                val up = 1.0 / (RRF_K + rank + 1)
                rrfScores[chunk.id] = (rrfScores[chunk.id] ?: 0.0) + up
                allChunks[chunk.id] = chunk
                vecHits += chunk.id
            }
            ftsRanked.forEachIndexed { rank, chunk ->
                val up = 1.0 / (RRF_K + rank + 1)
                rrfScores[chunk.id] = (rrfScores[chunk.id] ?: 0.0) + up
                allChunks[chunk.id] = chunk
                ftsHits += chunk.id
            }

            // pinned 加分（固定 PINNED_BOOST 让 pinned 片段排在前面）
            for (docId in pinnedDocIds) {
                allChunks.values.filter { it.sourceDocumentId == docId }.forEach { chunk ->
                    rrfScores[chunk.id] = (rrfScores[chunk.id] ?: 0.0) + PINNED_BOOST
                }
            }

            // sortedByDescending is stable, so tied scores keep insertion order, with vector
            // candidates ahead of FTS-only ones.
            val hits = rrfScores.entries
                .sortedByDescending { it.value }
                .take(topK)
                .mapNotNull { (id, score) ->
                    allChunks[id]?.let { Hit(it, score, vecHits.contains(id), ftsHits.contains(id)) }
                }
            // Here hits is empty and problems holds both messages.
            if (!vectorOk && !ftsOk) {
                FileLogger.e(TAG, "两条检索通道全部失败，本次检索没有任何结果")
            }
            Outcome(
                hits = hits,
                vectorChannelOk = vectorOk,
                ftsChannelOk = ftsOk,
                problems = problems,
            )
        }

    private fun queryFtsIds(query: String, limit: Int): List<Long> {
        // 先把查询转成 FTS 的 MATCH 表达式再搜
        val match = CjkTokenizer.buildMatchQuery(query)
        // When the tokenizer yields a blank match expression, FTS is not queried and the channel
        // still counts as ok, with no candidates.
        if (match.isBlank()) return emptyList()
        return fts.matchDocIds("knowledge_chunks_fts", match, limit)
    }

    companion object {
        private const val TAG = "KnowledgeSearch"
        /**
         * A larger RRF_K flattens the score gap between neighbouring ranks.
         */
        const val RRF_K = 60.0
        const val CHANNEL_CANDIDATE_LIMIT = 30
        val PINNED_BOOST = 1.0 / (RRF_K + 1)  // 相当于第零排位
    }

    // 给人看的降级说明：告诉用户查库这一路哪边没跑通、结果可能会漏什么类型的内容。
    private val PROBLEM_VECTOR_CHANNEL_FAILED =
        "语义检索这一路没能跑通，本次只用了字面匹配，可能漏掉意思相近但用词不同的内容。"
    /**
     * Outcome.problems carries these texts, at most one of each per search.
     */
    private val PROBLEM_FTS_CHANNEL_FAILED =
        "字面匹配这一路没能跑通，本次只用了语义检索，可能漏掉专有名词、型号这类需要精确对字的内容。"
}

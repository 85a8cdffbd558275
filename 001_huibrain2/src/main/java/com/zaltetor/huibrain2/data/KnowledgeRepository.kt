/*
 * Stores fed text as a knowledge document with ordered chunks, and fills in the document's catalog
 * entry (title, tags, type and summary) with a model. saveKnowledge splits the text and skips
 * exact duplicates. It then embeds the chunks concurrently, writes a pending document row and its
 * chunk rows, and tries to catalog inline. If every inline attempt fails, it calls scheduleCatalog
 * so retryCatalog can finish later from the stored chunks. Other methods let a model browse the
 * catalog and read a document by docId, and let a manager delete, pin and count chunks, all on
 * Dispatchers.IO through the two DAOs.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.ChatRequest
import com.zaltetor.huibrain2.model.ModelError
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.model.ModelTier
import com.zaltetor.huibrain2.utils.CjkTokenizer
import com.zaltetor.huibrain2.utils.MissingPages
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * scheduleCatalog is invoked only after inline cataloging has used up all its attempts.
 */
class KnowledgeRepository(
    private val db: AppDatabase,
    private val gateway: ModelGateway,
    private val scheduleCatalog: () -> Unit
) {
    internal val documentDao = db.knowledgeDocumentDao()
    internal val chunkDao = db.knowledgeChunkDao()

    suspend fun saveKnowledge(
        content: String,
        type: String = "document_feed",
        sourceChatEventIds: String? = null,
        sensitivity: String = "normal",
        turnId: String? = null,
        fallbackTitle: String? = null,
        missingPages: List<Int> = emptyList()
    ): SaveResult = withContext(Dispatchers.IO) {
        // The id is generated before splitting, so even an empty save returns an id, though no row
        // is ever stored under it.
        val documentId = UUID.randomUUID().toString()
        val chunks = splitIntoChunks(content)
        // Chunks come out empty only for blank content; the result then reports zero chunks and
        // nothing is written.
        if (chunks.isEmpty()) {
            FileLogger.w(TAG, "投喂内容为空，未产生任何分块")
            return@withContext SaveResult(documentId = documentId, totalChunkCount = 0, failedChunkCount = 0)
        }
        // 内容级去重：同一份内容传两次只入库一次——先按首块内容预筛，命中再逐块比完整内容
        val duplicatedDocId = findDuplicateDocument(chunks)
        // A duplicate returns the existing docId with duplicated set and zero counts, before any
        // embedding call is made.
        if (duplicatedDocId != null) {
            FileLogger.d(TAG, "内容已存在，跳过入库（已有 docId=$duplicatedDocId）")
            return@withContext SaveResult(documentId = duplicatedDocId, totalChunkCount = 0, failedChunkCount = 0, duplicated = true)
        }
        // 先并发生成各块向量，入库时直接带上；并发数由信号量限制
        val semaphore = Semaphore(EMBED_CONCURRENCY)
        val embedStart = System.currentTimeMillis()
        // One async per chunk, with at most EMBED_CONCURRENCY inside the semaphore at once.
        // awaitAll keeps list order, so vectors[i] belongs to chunks[i]. If embedOrNull rethrows
        // an account-level or permanent error, coroutineScope cancels the other calls and the
        // exception leaves saveKnowledge before any row is inserted.
        val vectors = coroutineScope {
            chunks.map { text ->
                async { semaphore.withPermit { embedOrNull(text) } }
            }.awaitAll()
        }
        // Counts only chunks whose embedding failed with a recoverable error; those chunks are
        // still stored, without a vector.
        val failedCount = vectors.count { it == null }
        FileLogger.d(TAG,
            "\u6295\u5582\uff1a${chunks.size}\u5757\u5e76\u53d1\u751f\u6210\u5411\u91cf\uff0c\u8017\u65f6${System.currentTimeMillis() - embedStart}ms\uff0c\u5931\u8d25${failedCount}\u5757")

        // 先写入待编目的资料记录：调用方给了标题就沿用，否则用占位标题，编目成功后再覆盖
        val pendingTitle = fallbackTitle?.takeIf { it.isNotBlank() } ?: PENDING_TITLE_FALLBACK
        // The row starts with catalogPending true and placeholder type and summary. Tags start as
        // "[]", the same JSON-array form that applyCatalog writes later.
        val document = KnowledgeDocument(
            docId = documentId,
            title = pendingTitle,
            tags = "[]",
            type = PENDING_TYPE,
            summary = PENDING_SUMMARY,
            sensitivity = sensitivity,
            catalogPending = true,
            turnId = turnId,
            missingPages = MissingPages.encode(missingPages)
        )
        // The document row is inserted before its chunks, and each chunk is then inserted one call
        // at a time.
        documentDao.insert(document)
        chunks.forEachIndexed { index, chunkContent ->
            val vector = vectors[index]
            // chunkIndex preserves order for rebuilding the text, vectorBlob stays null when
            // embedding failed, and ftsText holds the tokenized content for full-text search.
            val chunk = KnowledgeChunk(
                sourceDocumentId = documentId,
                chunkIndex = index,
                content = chunkContent,
                vectorBlob = vector?.let { VectorCodec.encode(it) },
                type = type,
                status = "active",
                sourceChatEventIds = sourceChatEventIds,
                ftsText = CjkTokenizer.tokenize(chunkContent),
                turnId = turnId
            )
            chunkDao.insert(chunk)
        }
        // 资料和分块都已入库，再尝试当场编目；编目失败不影响已保存的内容
        tryCatalogInline(documentId = documentId, fullText = content)
        // The counts are reported whether or not inline cataloging succeeded.
        SaveResult(
            documentId = documentId,
            totalChunkCount = chunks.size,
            failedChunkCount = failedCount
        )
    }

    // ========== 编目 ==========
    // 当场编目最多试 CATALOG_INLINE_RETRY 次，每次失败后稍等再试；仍不成就交给后台补编
    private suspend fun tryCatalogInline(documentId: String, fullText: String) {
        // With three attempts, the waits are 1000 ms after the first failure and 2000 ms after the
        // second, with no wait after the last. A null draft, whether from an exception or an
        // unparseable reply, counts as a failed attempt.
        repeat(CATALOG_INLINE_RETRY) { attempt ->
            val draft = try {
                generateCatalogEntry(fullText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.w(TAG, "当场编目第${attempt + 1}次失败：${e.javaClass.simpleName}")
                null
            }
            if (draft != null) {
                applyCatalog(documentId, draft)
                // Returning here stops the loop, so a successful attempt skips the scheduleCatalog
                // call.
                return
            }
            if (attempt < CATALOG_INLINE_RETRY - 1) delay(1000L * (attempt + 1))
        }
        FileLogger.w(TAG, "当场编目三次未成，落残卡，交后台追账（docId=${documentId}）")
        // The document keeps its pending placeholders until a later retryCatalog succeeds.
        scheduleCatalog()
    }

    // 调 Light 层模型，按资料全文生成编目信息
    internal suspend fun generateCatalogEntry(fullText: String): CatalogDraft? {
        // The whole text is sent as user content, without any truncation here; the two positional
        // arguments are an empty attachment list and a tool-call handler.
        val response = gateway.chat(
            ChatRequest(
                tier = ModelTier.LIGHT,
                purpose = ChatPurpose.CATALOG,
                systemPrompt = CATALOG_SYSTEM_PROMPT,
                userContent = fullText,
                // 编目只看文字，不带图片
                emptyList(),
                { n, a -> rejectCatalogToolCall(n, a) }
            )
        )
        // Returns null when the reply cannot be turned into a draft.
        return parseCatalogDraft(response.text)
    }

    private fun parseCatalogDraft(raw: String): CatalogDraft? {
        return try {
            // Strips one markdown fence around the JSON; for example, "```json\n{...}\n```"
            // becomes "{...}". The "```json" prefix is removed before the bare "```" so that a
            // plain fence is also handled.
            val cleaned = raw.trim()
                .removePrefix("```json")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()
            val obj = JSONObject(cleaned)
            val tagsArray = obj.optJSONArray("tags")
            // Missing tags give an empty list; non-string entries are read through optString, and
            // blank entries are dropped.
            val tags = if (tagsArray != null) {
                (0 until tagsArray.length())
                    .map { tagsArray.optString(it, "") }
                    .filter { it.isNotBlank() }
            } else emptyList()
            // A missing or blank title returns null from the whole function. A missing type falls
            // back to DEFAULT_CATALOG_TYPE, and a missing summary becomes an empty string.
            CatalogDraft(
                title = obj.optString("title").takeIf { it.isNotBlank() } ?: return null,
                tags = tags,
                type = obj.optString("type").takeIf { it.isNotBlank() } ?: DEFAULT_CATALOG_TYPE,
                summary = obj.optString("summary")
            )
        } catch (e: Exception) {
            // Malformed JSON is treated the same as a missing title, so callers only ever see
            // null.
            FileLogger.w(TAG, "编目返回解析失败：${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * 把一次编目的结果写回资料记录，并标为已编目
     */
    internal suspend fun applyCatalog(documentId: String, draft: CatalogDraft) {
        // Tags are serialized back into a JSON array string, matching the "[]" form the document
        // started with.
        documentDao.markCatalogDone(
            docId = documentId,
            title = draft.title,
            tags = JSONArray(draft.tags).toString(),
            type = draft.type,
            summary = draft.summary,
            now = System.currentTimeMillis()
        )
        FileLogger.d(TAG, "编目成功（docId=$documentId）")
    }

    /**
     * 后台补编一份仍待编目的资料；编目成功返回 true
     */
    suspend fun retryCatalog(doc: KnowledgeDocument): Boolean = withContext(Dispatchers.IO) {
        // 已放弃编目的资料不再自动重试
        if (doc.summary == CATALOG_GIVEN_UP_SUMMARY) return@withContext false
        // Active chunks are joined with no separator. Blank lines inside a merged chunk survive,
        // but the blank line between two chunks is lost, so the model sees slightly different text
        // than the original feed.
        val fullText = chunkDao.getActiveChunksByDocument(doc.docId).joinToString("") { it.content }
        val draft = try {
            generateCatalogEntry(fullText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are not logged here; false leaves the decision to retry with the caller.
            null
        }
        if (draft == null) return@withContext false
        applyCatalog(doc.docId, draft)
        true
    }

    /**
     * 删除一份资料及其全部分块
     */
    suspend fun deleteDocument(docId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Chunks go first. If that throws, the document row is kept and false is returned. If
            // the document delete throws instead, the row remains with no chunks.
            chunkDao.deleteByDocument(docId)
            documentDao.deleteByDocId(docId)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "删除资料失败：${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * 设置或取消资料的常驻标记
     */
    suspend fun setPinned(docId: String, pinned: Boolean): Boolean = withContext(Dispatchers.IO) {
        try {
            documentDao.setPinned(docId, pinned, System.currentTimeMillis())
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "设置常驻失败：${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * 取出仍在等待编目的资料
     */
    suspend fun getPendingCatalogDocuments(): List<KnowledgeDocument> = withContext(Dispatchers.IO) {
        documentDao.getPendingCatalog()
    }

    /**
     * 给模型读的资料目录；模型挑中哪份，再调 [readDocumentForModel] 按需取原文
     */
    suspend fun getCatalogForModel(): List<KnowledgeDocument> = withContext(Dispatchers.IO) {
        documentDao.getAllForCatalog()
    }

    /**
     * 按 docId 把那份资料的有效分块拼回原文；没有分块时返回 null
     */
    suspend fun readDocumentForModel(docId: String): String? = withContext(Dispatchers.IO) {
        val chunks = chunkDao.getActiveChunksByDocument(docId)
        // An unknown docId and a document with no active chunks both give null.
        if (chunks.isEmpty()) null else chunks.joinToString("") { it.content }
    }

    /**
     * 管理列表中的一项：资料本身、分块数和缺向量的分块数
     */
    data class ManagedDocument(
        val doc: KnowledgeDocument,
        val chunkCount: Int,
        val missingVectorCount: Int
    )

    suspend fun getManagedDocuments(): List<ManagedDocument> = withContext(Dispatchers.IO) {
        /**
         * Chunk statistics are fetched once and keyed by docId. Documents with no chunk rows show
         * 0 and 0; if a docId appears twice, associateBy keeps the last entry.
         */
        val chunkStats = chunkDao.countAllByDocument().associateBy { it.docId }
        documentDao.getAllForManagement().map { doc ->
            val stat = chunkStats[doc.docId]
            ManagedDocument(
                doc = doc,
                chunkCount = stat?.chunkCount ?: 0,
                missingVectorCount = stat?.missingVectorCount ?: 0
            )
        }
    }

    // ========== 内部工具 ==========

    /**
     * 入库防重：命中返回已有 docId，未命中 null
     * 先按首块内容找候选资料，再要求块数相同且逐块内容完全一致
     */
    private suspend fun findDuplicateDocument(chunks: List<String>): String? {
        // first() cannot throw because saveKnowledge returns before this call when the list is
        // empty.
        val firstChunk = chunks.first()
        val docIds = chunkDao.findDocumentsByFirstChunk(firstChunk)
        for (docId in docIds) {
            val existing = chunkDao.getActiveChunkContentsByDocument(docId)
            // Needs the same count and the same order; for example, existing [A, B] against new
            // [A, B, C] is not a duplicate.
            if (existing.size == chunks.size && existing.indices.all { existing[it] == chunks[it] }) {
                return docId
            }
        }
        return null
    }

    /**
     * The three rethrown model errors abort the whole save through coroutineScope; any other
     * exception only costs this one chunk its vector.
     */
    internal suspend fun embedOrNull(text: String): FloatArray? {
        return try {
            gateway.embed(text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ModelError.QuotaExceeded) {
            // 账号级错误，继续生成也只会接连失败，直接中止
            FileLogger.e(TAG, "账号级错误，向量生成中止：${e.message}")
            throw e
        } catch (e: ModelError.NotConfigured) {
            // 未配置时直接失败
            throw e
        } catch (e: ModelError.Permanent) {
            // 永久性错误不吞掉，记录后中止
            FileLogger.e(TAG, "永久性错误，向量生成中止：${e.message}")
            throw e
        } catch (e: Exception) {
            // 这一块没有向量，原文照样入库，只是暂时只能靠全文检索命中
            FileLogger.w(TAG, "生成向量失败，这一块暂时只能靠全文检索命中：${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * 按空行切段，再把相邻段合并到 CHUNK_MAX_LENGTH 以内；超长段按上限硬切
     */
    private fun splitIntoChunks(text: String): List<String> {
        // Splits at blank lines, including lines that hold only whitespace, then trims each block
        // and drops empty ones.
        val rawBlocks = text.split(Regex("""\n\s*\n""")).map { it.trim() }.filter { it.isNotEmpty() }
        // Blank input yields no chunks, which saveKnowledge treats as an empty feed.
        if (rawBlocks.isEmpty()) return if (text.isBlank()) emptyList() else listOf(text.trim())

        val result = mutableListOf<String>()
        val buffer = StringBuilder()

        // Emits the buffered text as one chunk and resets the buffer; an empty buffer adds
        // nothing.
        fun flush() {
            if (buffer.isNotEmpty()) {
                result.add(buffer.toString())
                buffer.clear()
            }
        }

        for (block in rawBlocks) {
            // An oversized block is cut into fixed slices after the pending buffer is flushed.
            // With max 800 and overlap 0, a 2000-char block gives [0,800), [800,1600) and
            // [1600,2000). start + 1 keeps the loop moving even if the overlap were at least the
            // maximum.
            if (block.length > CHUNK_MAX_LENGTH) {
                flush()
                // 超大块强制按 CHUNK_MAX_LENGTH 切散块，相邻块重叠 CHUNK_OVERLAP 个字符
                var start = 0
                while (start < block.length) {
                    val end = minOf(start + CHUNK_MAX_LENGTH, block.length)
                    result.add(block.substring(start, end))
                    if (end >= block.length) break
                    start = maxOf(end - CHUNK_OVERLAP, start + 1)
                }
            } else {
                if (buffer.isNotEmpty()) {
                    // The 2 covers the "\n\n" separator. A 500-char buffer takes a 298-char block
                    // (total 800) but flushes before a 299-char one.
                    if (buffer.length + block.length + 2 <= CHUNK_MAX_LENGTH) {
                        buffer.append("\n\n")
                    } else {
                        flush()
                    }
                }
                buffer.append(block)
            }
        }
        // Emits whatever is still buffered after the last block.
        flush()
        return result
    }

    data class SaveResult(
        val documentId: String,
        val totalChunkCount: Int,
        val failedChunkCount: Int,
        /** 内容已存在时为 true，本次没有写入任何数据 */
        val duplicated: Boolean = false
    )

    /**
     * 编目模型返回的目录字段
     */
    data class CatalogDraft(
        val title: String,
        val tags: List<String>,
        val type: String,
        val summary: String
    )

    companion object {
        private const val TAG = "KnowledgeRepository"

        /**
         * Measured in String.length, which counts UTF-16 units rather than characters.
         */
        const val CHUNK_MAX_LENGTH = 800
        const val CHUNK_OVERLAP = 0

        /**
         * Upper bound on concurrent embed calls during one save.
         */
        const val EMBED_CONCURRENCY = 8

        /** 入库当场编目的尝试次数 */
        const val CATALOG_INLINE_RETRY = 3

        const val CATALOG_MAX_RETRY = 50

        /**
         * Used as the title when the caller passes no usable fallback title.
         */
        const val PENDING_TITLE_FALLBACK = "\u672a\u547d\u540d\u8d44\u6599"

        const val PENDING_TYPE = "\u5f85\u7f16\u76ee"

        const val PENDING_SUMMARY = "\u76ee\u5f55\u7f16\u5236\u4e2d\uff0c\u7a0d\u540e\u4f1a\u81ea\u52a8\u8865\u5168"

        const val DEFAULT_CATALOG_TYPE = "\u53c2\u8003\u8d44\u6599"

        /**
         * retryCatalog compares the summary against this value to skip documents it should no
         * longer retry.
         */
        const val CATALOG_GIVEN_UP_SUMMARY = "\u76ee\u5f55\u591a\u6b21\u7f16\u5236\u5931\u8d25\uff0c\u8d44\u6599\u672c\u8eab\u5df2\u4fdd\u5b58\uff0c\u53ef\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u65b0\u6295\u5582\u4e00\u6b21"

        /**
         * Sent with every catalog request; parseCatalogDraft expects a reply holding a JSON object
         * with title, tags, type and summary.
         */
        const val CATALOG_SYSTEM_PROMPT = "\u4f60\u662f\u8d44\u6599\u7f16\u76ee\u5458\u3002\u6839\u636e\u8fd9\u4efd\u8d44\u6599\u7684\u5185\u5bb9\uff0c\u751f\u6210\u4e00\u4efd\u7b80\u77ed\u7684\u76ee\u5f55\u4fe1\u606f\uff0c\u5e2e\u52a9\u4ee5\u540e\u5224\u65ad\"\u8fd9\u4efd\u8d44\u6599\u662f\u4ec0\u4e48\u3001\u503c\u4e0d\u503c\u5f97\u53bb\u67e5\"\u3002\n\u8f93\u51faJSON\uff1a{\"title\":\"...\",\"tags\":[\"...\",\"...\"],\"type\":\"...\",\"summary\":\"...\"}\ntitle\uff1a\u7b80\u6d01\u7684\u6807\u9898\uff0c\u80fd\u4e00\u773c\u770b\u51fa\u8fd9\u662f\u4ec0\u4e48\u8d44\u6599\ntags\uff1a3-6\u4e2a\u4e3b\u9898\u6807\u7b7e\uff0c\u7528\u4e8e\u5feb\u901f\u5224\u65ad\u8d44\u6599\u6d89\u53ca\u54ea\u4e9b\u9886\u57df/\u6982\u5ff5\ntype\uff1a\u7c97\u7c92\u5ea6\u7c7b\u578b\uff0c\u6bd4\u5982\"\u5f00\u53d1\u6587\u6863\"\"\u6280\u672f\u624b\u518c\"\"\u521b\u4f5c\u7d20\u6750\"\"\u53c2\u8003\u8d44\u6599\"\nsummary\uff1a50-150\u5b57\u7684\u6458\u8981\uff0c\u6982\u62ec\u8fd9\u4efd\u8d44\u6599\u8bb2\u4e86\u4ec0\u4e48\u3001\u5927\u81f4\u6db5\u76d6\u54ea\u4e9b\u5185\u5bb9\n\u53ea\u8f93\u51faJSON\u672c\u8eab\uff0c\u4e0d\u8981markdown\u4ee3\u7801\u5757\u6807\u8bb0\uff0c\u4e0d\u8981\u4efb\u4f55\u89e3\u91ca\u6587\u5b57\u3002"
    }
}

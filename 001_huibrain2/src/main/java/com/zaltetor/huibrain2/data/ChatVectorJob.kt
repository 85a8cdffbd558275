/*
 * Backfills embedding vectors for chat events that lack one, pulling pending rows through the chat
 * event DAO in batches. For each row it derives plain text, fills the tokenized full-text field if
 * absent, then stores the encoded embedding. A run covers at most 60 rows and stops early on an
 * empty batch, a short batch or a batch in which every row failed.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.ui.ResultBlock
import com.zaltetor.huibrain2.utils.CjkTokenizer
import java.util.concurrent.CancellationException

object ChatVectorJob {
    private const val TAG = "ChatVectorWorker"
    private const val BATCH_LIMIT = 20
    // 一趟补建的上限批数
    private const val MAX_BATCHES_PER_RUN = 3

    /**
     * 给缺向量的聊天记录补向量：每批取至多 BATCH_LIMIT 条，最多跑 MAX_BATCHES_PER_RUN 批。
     *
     *   - 空白消息不调 embed，写一个空向量（ByteArray(0)）当墓碑，并清空 ftsText。
     *   - 其余记录：ftsText 为空时先补分词文本，再 embed 并写入 VectorCodec 编码的向量。
     *   - 单条失败只记录、计数，留待下次。
     *   - 整批全部失败则本趟收工，不再往下抽。
     *   - 取待补记录本身失败时回 RETRY，其余情况回 SUCCESS。
     */
    suspend fun runOnce(db: AppDatabase, gateway: ModelGateway): JobResult {
        val chatEventDao = db.chatEventDao()
        var totalDone = 0
        var totalFailed = 0
        var totalEmpty = 0
        // Each pass queries the DAO again rather than paging with an offset, so rows that failed
        // earlier may come back in a later batch.
        for (batchIndex in 1..MAX_BATCHES_PER_RUN) {
            val events = try {
                chatEventDao.getEventsMissingVector(BATCH_LIMIT)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "取待补记录失败：${e.javaClass.simpleName}")
                return JobResult.RETRY
            }
            if (events.isEmpty()) return JobResult.SUCCESS

            var batchFailed = 0
            for (event in events) {
                if (event.content.isBlank()) {
                    // 空白消息：不调 embed，写空向量当墓碑，并清空 ftsText
                    try {
                        chatEventDao.updateVector(event.id, ByteArray(0))
                        chatEventDao.updateFtsText(event.id, "")
                    } catch (e: Exception) {
                        FileLogger.w(TAG, "标记空白记录失败（id=${event.id}）")
                    }
                    // The counter increments even if the writes above failed, and blank rows never
                    // count toward batchFailed.
                    totalEmpty++
                    continue
                }
                try {
                    // Replies with role "xiaohui" have their ResultBlock content stripped before
                    // tokenizing and embedding; other roles use the raw content.
                    val plain = if (event.role == "xiaohui") ResultBlock.strip(event.content) else event.content
                    // Existing text is kept, so retrying after an embed failure does not rewrite
                    // it.
                    if (event.ftsText.isNullOrBlank()) {
                        chatEventDao.updateFtsText(event.id, CjkTokenizer.tokenize(plain))
                    }
                    val vector = gateway.embed(plain)
                    chatEventDao.updateVector(event.id, VectorCodec.encode(vector))
                    totalDone++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    FileLogger.w(TAG, "补向量失败（id=${event.id}）：${e.javaClass.simpleName}")
                    batchFailed++
                }
            }
            totalFailed += batchFailed
            FileLogger.d(TAG, "聊天向量补建：本趟累计成功 $totalDone 条，墓碑 $totalEmpty 条，失败 $totalFailed 条")
            // Example: a batch of 20 with 2 blank rows and 18 embed failures gives 18 ≠ 20, so the
            // run continues.
            if (batchFailed == events.size) {
                FileLogger.w(TAG, "整批 ${events.size} 条全部失败，本趟收工——不再往下抽（下一句话会再叫一班）")
                break
            }
            // Example: 7 events < 20 means the backlog is drained.
            if (events.size < BATCH_LIMIT) {
                break
            }
        }
        return JobResult.SUCCESS
    }
}

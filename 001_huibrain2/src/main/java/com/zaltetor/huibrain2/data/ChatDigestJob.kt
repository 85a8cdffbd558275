/*
 * Fills in missing content digests for stored chat events by sending each event's text to a
 * light-tier model and writing the trimmed reply back through the event DAO. runOnce pulls batches
 * from the DAO and builds one tool-less DIGEST request per event. Each event ends as a saved
 * digest, a single-space tombstone for a blank reply, or a counted failure. After each batch it
 * logs running totals and the remaining backlog. It stops early when the query fails, a batch is
 * empty or short, or every item in a batch failed.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.ChatRequest
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.model.ModelTier
import com.zaltetor.huibrain2.ui.ResultBlock
import java.util.concurrent.CancellationException

/**
 * 聊天内容提要补建——给缺提要的聊天记录补写内容提要。返回 JobResult、不依赖 Android。
 *
 * 行为：
 *   · 每批最多取 BATCH_LIMIT(10) 条，每趟最多抽 MAX_BATCHES_PER_RUN(3) 批；
 *   · role 为 xiaohui 的原话先经 ResultBlock.strip 处理，再发模型生成 ≤100 字内容提要；
 *   · 提要为空 = 立墓碑（写一个空格）；
 *   · 整批全失败 = 本趟收工（不再往下抽）；
 *   · backlog 读不出来记 -1，只影响日志。
 */
object ChatDigestJob {
    private const val TAG = "ChatDigestWorker"

    /** 提要最多保留多少字符 */
    private const val DIGEST_MAX_CHARS = 140

    /** 每批取多少条来补内容提要 */
    private const val BATCH_LIMIT = 10

    /** 每趟最多抽几批 */
    private const val MAX_BATCHES_PER_RUN = 3

    /** 传给待补记录查询的提要阈值 */
    private const val DIGEST_THRESHOLD = 300

    /** 提要的系统提示——聊天原文作为用户输入 */
    private const val DIGEST_PROMPT = "用不超过100字概括下面这段内容，写成一段内容提要。只写提要本身，不要开场白、不要解释。"

    /** 模型请求工具时回给它的话 */
    private const val TOOL_NOT_EXPECTED = "这次只需要写一句内容提要，没有可用的工具。请直接给出提要文字。"

    /**
     * 跑一趟补建。取待补记录失败时返回 RETRY，其余情况返回 SUCCESS。
     */
    suspend fun runOnce(db: AppDatabase, gateway: ModelGateway): JobResult {
        val eventDao = db.chatEventDao()
        var processed = 0 // 本趟成功补上了多少条内容提要
        var tombstoned = 0 // 本趟提要为空、立墓碑的条数
        var failed = 0 // 本趟补提要失败的条数
        // At most 3 batches of 10, so one run touches no more than 30 events.
        for (round in 1..MAX_BATCHES_PER_RUN) {
            val batch = try {
                eventDao.getEventsMissingDigest(DIGEST_THRESHOLD, BATCH_LIMIT)
            } catch (e: CancellationException) {
                // Cancellation is rethrown here and in the other catches, so a cancelled run is
                // not reported as RETRY or counted as a failure.
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "取待补记录失败：${e.javaClass.simpleName}")
                return JobResult.RETRY
            }
            if (batch.isEmpty()) return JobResult.SUCCESS // 没有待补的了

            var batchFailed = 0
            for (entity in batch) {
                try {
                    val request = ChatRequest(
                        tier = ModelTier.LIGHT,
                        purpose = ChatPurpose.DIGEST,
                        systemPrompt = DIGEST_PROMPT,
                        userContent = if (entity.role == "xiaohui") {
                            ResultBlock.strip(entity.content)
                        } else entity.content,
                        tools = emptyList(),
                        executeTool = { toolName, _ ->
                            FileLogger.w(TAG, "提要调用里出现了工具请求（$toolName），本次忽略")
                            TOOL_NOT_EXPECTED
                        },
                    )
                    val result = gateway.chat(request)
                    // 先 trim 再截断；只剩空白的回复当作空提要
                    val digest = result.text.trim().take(DIGEST_MAX_CHARS)
                    if (digest.isEmpty()) {
                        // 写单个空格作墓碑，免得下一批又抽到它
                        eventDao.updateDigest(entity.id, " ")
                        tombstoned++
                        FileLogger.w(TAG, "提要为空，立墓碑（id=${entity.id}）")
                    } else {
                        eventDao.updateDigest(entity.id, digest)
                        processed++
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 只记异常类名，不记异常消息
                    FileLogger.w(TAG, "补提要失败（id=${entity.id}）：${e.javaClass.simpleName}")
                    failed++
                    batchFailed++
                }
            }
            // A failed count becomes -1, which only appears in the log line below and never
            // changes the result.
            val backlog = try {
                eventDao.countMissingDigest(DIGEST_THRESHOLD)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                -1
            }
            FileLogger.d(TAG, "聊天提要补建：本趟累计成功 $processed 条，墓碑 $tombstoned 条，失败 $failed 条；队列还剩 $backlog 条")

            // With 10 items and 10 failures the run stops; with 9 failures it goes on to the next
            // batch.
            if (batchFailed == batch.size) {
                // 整批补提要全失败——本趟收工，不再往下抽
                FileLogger.w(TAG, "整批 ${batch.size} 条全部失败，本趟收工——不再往下抽（下一句话会再叫一班）")
                return JobResult.SUCCESS
            }
            // A batch of 7, for instance, means the query had nothing more to return.
            if (batch.size < BATCH_LIMIT) return JobResult.SUCCESS // 这批不满 BATCH_LIMIT 条——说明已清完
        }
        // Reached only after three full batches; any remaining backlog waits for the next run.
        return JobResult.SUCCESS
    }
}

/*
 * Stores long-term memory facts and recalls them for a query through the profile-fact and
 * memory-feedback DAOs, running every public call on the IO dispatcher. Recall takes candidates
 * from a time window or from all facts, splits the query into keys, and ranks facts by how many
 * keys their lowercased value contains. Each user edit (add, correct, forget, reject) changes the
 * fact first and then appends a feedback row for that action. Errors other than cancellation are
 * logged and returned as false. Fact values are stored as JSON objects with a "value" field and
 * read back through extractValue.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 长期记忆：按查询召回，用户手动添加 / 改正 / 删除 / 标记错误，以及管理页读取。
 *
 * 召回算法：把查询切分为键（汉字连续段按双字滑窗，其他字母数字连续段整体为一键），
 * 把每条记忆内容转小写，按命中键数降序取前 [RECALL_LIMIT] 条（或调用方给出的上限）。
 * 候选集来自 [ProfileFactDao.recallCandidatesSince]（days>0）/
 * [ProfileFactDao.recallCandidatesAll]（其他情况）。
 */
class MemoryRepository(
    private val db: AppDatabase
) {
    private val factDao = db.profileFactDao()
    private val feedbackDao = db.memoryFeedbackDao()

    data class Recalled(
        val id: String,
        val content: String,
        val happenedAt: Long,
        val inferred: Boolean  // true = 推断项（IMPLIED_ACTIVE）
    )

    /**
     * days>0：只从最近 [days] 天的候选中召回；否则从全部候选中召回。
     * 只返回至少命中一个键的条目，按命中键数降序，最多 [limit] 条。
     */
    suspend fun recall(days: Int?, query: String, limit: Int = RECALL_LIMIT): List<Recalled> = withContext(Dispatchers.IO) {
        val candidates = if (days != null && days > 0) {
            // The day count is widened to Long before multiplying, because in Int the product
            // overflows from 25 days on; 7 days gives a cutoff 604,800,000 ms before now.
            factDao.recallCandidatesSince(System.currentTimeMillis() - days.toLong() * 24L * 60 * 60 * 1000)
        } else {
            factDao.recallCandidatesAll()
        }
        val queryParts = pieces(query)
        // 查询中有 ≥2 字长的键时只用这些键，单字键不再触发召回；
        // 没有这样的键时退回全部键。
        val wanted = queryParts
            .filter { it.length >= 2 }
            .toSet()
            .ifEmpty { queryParts }
        // A blank query, or one made only of punctuation, yields no keys, so it returns here
        // without scoring any candidate.
        if (wanted.isEmpty()) return@withContext emptyList()
        candidates
            .map { f ->
                val content = extractValue(f.valueJson).lowercase()
                // The value is lowercased because pieces lowercases the query, so the matching
                // ignores case.
                f to wanted.count { content.contains(it) }
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first.toRecalled() }
    }

    // 汉字连续段切成双字（只有一个字时保留该字），其他字母数字连续段整体作为一个键。
    private fun pieces(text: String): Set<String> {
        // The LinkedHashSet drops repeated keys and keeps them in first-seen order.
        val out = LinkedHashSet<String>()
        val run = StringBuilder()
        var runIsHan = false
        fun flush() {
            if (run.isEmpty()) return
            if (runIsHan) {
                // A run of one Han character would give no two-character window, so that character
                // is kept as its own key.
                if (run.length == 1) out.add(run.toString())
                else for (i in 0 until run.length - 1) out.add(run.substring(i, i + 2))
            } else out.add(run.toString())
            run.setLength(0)
        }
        for (ch in text.lowercase()) {
            val isHan = Character.UnicodeScript.of(ch.code) == Character.UnicodeScript.HAN
            // isLetterOrDigit is also true for Han characters, so they are excluded here so that
            // each character falls into exactly one branch.
            val isWord = ch.isLetterOrDigit() && !isHan
            when {
                // A change between Han and other letters ends the current run. For "ab中文c" this
                // gives the keys "ab", "中文" and "c".
                isHan -> { if (run.isNotEmpty() && !runIsHan) flush(); runIsHan = true; run.append(ch) }
                isWord -> { if (run.isNotEmpty() && runIsHan) flush(); runIsHan = false; run.append(ch) }
                else -> flush()
            }
        }
        // Flushes the last run, which no separator character ended.
        flush()
        return out
    }

    /**
     * inferred is true only when the status is IMPLIED_ACTIVE.
     */
    private fun ProfileFact.toRecalled() = Recalled(
        id = id,
        content = extractValue(valueJson),
        happenedAt = createdAt,
        inferred = status == STATUS_IMPLIED
    )

    /**
     * 从 {"value": ...} 形式的 value_json 中取出可读内容；
     * 值为空白或解析失败时返回原串。
     */
    private fun extractValue(raw: String): String = try {
        // optString returns an empty string when "value" is missing, so the raw text is used then.
        // Text that is not JSON throws and also falls back to the raw text.
        JSONObject(raw).optString("value").ifBlank { raw }
    } catch (e: Exception) {
        raw
    }

    /**
     * 用户手动添加记忆：以 status=USER_STATED 写入，同时写一条 ADD 反馈。
     * 内容为空白时直接返回 false。
     */
    suspend fun addByUser(content: String): Boolean = withContext(Dispatchers.IO) {
        // Returns before any write, so a blank entry never reaches the database.
        if (content.isBlank()) return@withContext false
        try {
            val factId = UUID.randomUUID().toString()
            val valueJson = JSONObject().put("value", content).toString()
            factDao.insert(
                ProfileFact(
                    id = factId,
                    subject = "user",
                    predicate = "对话记要",
                    valueJson = valueJson,
                    status = STATUS_USER_STATED,
                    confidence = 1.0f,
                    sourceEventIds = "[]"
                )
            )
            feedbackDao.insert(
                MemoryFeedback(
                    factId = factId,
                    action = "ADD",
                    detailJson = JSONObject().put("by", "user_manual").toString()
                )
            )
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "用户添加记忆失败：${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * 用户改正一条记忆：value 改写为用户给出的版本，status 置为 USER_STATED，
     * 写 CORRECT 反馈（记录新旧值）。条目不存在时返回 false。
     */
    suspend fun correct(factId: String, newValue: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The fact is read first, so an unknown id returns false and the old value is
            // available for the feedback record.
            val fact = factDao.getById(factId) ?: return@withContext false
            val valueJson = JSONObject().put("value", newValue).toString()
            factDao.correctFact(factId, valueJson, STATUS_USER_STATED, System.currentTimeMillis())
            feedbackDao.insert(
                MemoryFeedback(
                    factId = factId,
                    action = "CORRECT",
                    detailJson = JSONObject().put("old", extractValue(fact.valueJson)).put("new", newValue).toString()
                )
            )
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "改正记忆失败：${e.javaClass.simpleName}")
            false
        }
    }

    /** 用户删除一条记忆（硬删），并写 FORGET 反馈保留被删内容。 */
    suspend fun forget(factId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The content has to be captured before the delete, because the row is gone once
            // deleteById runs.
            val fact = factDao.getById(factId) ?: return@withContext false
            factDao.deleteById(factId)
            feedbackDao.insert(
                MemoryFeedback(
                    factId = factId,
                    action = "FORGET",
                    detailJson = JSONObject().put("content", extractValue(fact.valueJson)).toString()
                )
            )
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "删除记忆失败：${e.javaClass.simpleName}")
            false
        }
    }

    /** 用户标记记忆为错误：保留记录，status 置为 REJECTED，写 REJECT 反馈。 */
    suspend fun reject(factId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // This read only checks that the fact exists. The record itself is not needed.
            factDao.getById(factId) ?: return@withContext false
            factDao.updateStatus(factId, STATUS_REJECTED, System.currentTimeMillis())
            // REJECT feedback carries no detail, because the fact row stays in place with its
            // content.
            feedbackDao.insert(MemoryFeedback(factId = factId, action = "REJECT"))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "标记记忆为错误失败：${e.javaClass.simpleName}")
            false
        }
    }

    /** 记忆管理页读取入口。 */
    suspend fun getAllForManagement(): List<ProfileFact> = withContext(Dispatchers.IO) {
        factDao.getAllForManagement()
    }

    companion object {
        private const val TAG = "MemoryRepository"
        /**
         * Default number of results for recall when the caller gives no limit.
         */
        const val RECALL_LIMIT = 15
        const val STATUS_USER_STATED = "USER_STATED"
        const val STATUS_IMPLIED = "IMPLIED_ACTIVE"
        const val STATUS_REJECTED = "REJECTED"
    }
}

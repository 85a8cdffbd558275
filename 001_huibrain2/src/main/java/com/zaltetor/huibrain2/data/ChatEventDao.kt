/*
 * Declares the Room queries over chat_events: inserting and editing messages, walking turns in
 * time order, and feeding background work that fills in missing digests, vectors and full-text
 * text. Updating a draft resets its vector and digest to null, which puts the row back into the
 * missing-vector and missing-digest queries so they can be computed again. Turn order comes from
 * each turn's latest timestamp, with the largest id breaking ties, so getRecentTurnIds and
 * getTurnIdsFrom agree on order, only reversed.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Turn-level queries group rows by turnId, so a turn exists only through its rows, and
 * deleteByTurnId removes it from countTurns and both turn lists. updateDraftContent returns the
 * number of rows changed, which is 0 when the id is missing or the row is already final.
 */
@Dao
interface ChatEventDao {
    /**
     * Returns the new row's rowid; the entity's default id of 0 tells autoGenerate to assign one.
     */
    @Insert
    suspend fun insert(event: ChatEvent): Long

    /** 更新草稿内容：仅当 id 指向 draft 行时覆盖，final 行不会被改；finalize 为 true 时转为 final */
    @Query("UPDATE chat_events SET content = :content, ftsText = :ftsText, vectorBlob = NULL, digest = NULL, status = CASE WHEN :finalize THEN 'final' ELSE status END WHERE id = :id AND status = 'draft'")
    suspend fun updateDraftContent(id: Long, content: String, ftsText: String, finalize: Boolean = false): Int

    /** 删除某轮的全部行 */
    @Query("DELETE FROM chat_events WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)

    /**
     * Excluded rows are skipped by getByIdRange but still show up in the other reads and counts.
     */
    @Query("UPDATE chat_events SET excludedFromExtraction = 1 WHERE id = :id")
    suspend fun markExcludedFromExtraction(id: Long)

    /**
     * The limit counts rows, not turns, so the oldest turn in the result can be cut off partway;
     * rows come newest first.
     */
    @Query("SELECT * FROM chat_events ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<ChatEvent>

    /** 最近 N 个唯一轮次（最新优先） */
    @Query("SELECT turnId FROM chat_events GROUP BY turnId ORDER BY MAX(timestamp) DESC, MAX(id) DESC LIMIT :rounds")
    suspend fun getRecentTurnIds(rounds: Int): List<String>

    /** 轮次总数 */
    @Query("SELECT COUNT(DISTINCT turnId) FROM chat_events")
    suspend fun countTurns(): Int

    /**
     * 按轮次顺序取一段轮次 ID。
     * @param offset 跳过前 N 个轮次（从最早开始计）
     * @param limit  取多少个轮次
     */
    @Query("SELECT turnId FROM chat_events GROUP BY turnId ORDER BY MAX(timestamp) ASC, MAX(id) ASC LIMIT :limit OFFSET :offset")
    suspend fun getTurnIdsFrom(offset: Int, limit: Int): List<String>

    /** 取指定轮次的全部行（按时间、id 正序） */
    @Query("SELECT * FROM chat_events WHERE turnId IN (:turnIds) ORDER BY timestamp ASC, id ASC")
    suspend fun getByTurnIds(turnIds: List<String>): List<ChatEvent>

    /**
     * 按 id 区间扫描未排除抽取的行：(fromIdExclusive, toIdInclusive] 且 excludedFromExtraction=0，
     * 按 id 正序，最多 limit 行。
     */
    @Query("SELECT * FROM chat_events WHERE id > :fromIdExclusive AND id <= :toIdInclusive AND excludedFromExtraction = 0 ORDER BY id ASC LIMIT :limit")
    suspend fun getByIdRange(fromIdExclusive: Long, toIdInclusive: Long, limit: Int = 100): List<ChatEvent>

    /** 正文含关键词且尚无 ftsText 的行 */
    @Query("SELECT * FROM chat_events WHERE ftsText IS NULL AND content LIKE '%' || :keyword || '%' ORDER BY timestamp DESC LIMIT :limit")
    suspend fun searchLegacyByKeyword(keyword: String, limit: Int): List<ChatEvent>

    /**
     * Null on an empty table, because SQL MAX over no rows is NULL. A caller can pass it to
     * getByIdRange as toIdInclusive and then use the last id of each page as the next
     * fromIdExclusive: with a maximum of 250, the first call covers (0, 250], and if that page
     * ends at id 140, the next covers (140, 250].
     */
    @Query("SELECT MAX(id) FROM chat_events")
    suspend fun getMaxId(): Long?

    /** 取回已有向量的全部行 */
    @Query("SELECT * FROM chat_events WHERE vectorBlob IS NOT NULL")
    suspend fun getVectorEvents(): List<ChatEvent>

    /** 按 id 取行 */
    @Query("SELECT * FROM chat_events WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<ChatEvent>

    /** 取尚无向量的记录（最新优先） */
    @Query("SELECT * FROM chat_events WHERE vectorBlob IS NULL ORDER BY id DESC LIMIT :limit")
    suspend fun getEventsMissingVector(limit: Int): List<ChatEvent>

    /** 写入向量 */
    @Query("UPDATE chat_events SET vectorBlob = :vector WHERE id = :id")
    suspend fun updateVector(id: Long, vector: ByteArray)

    /** 写入 ftsText */
    @Query("UPDATE chat_events SET ftsText = :ftsText WHERE id = :id")
    suspend fun updateFtsText(id: Long, ftsText: String)

    /** 取尚无摘要的记录（最新优先，跳过短消息与 tool_trace） */
    @Query("SELECT * FROM chat_events WHERE digest IS NULL AND LENGTH(content) > :minChars AND role != 'tool_trace' ORDER BY id DESC LIMIT :limit")
    suspend fun getEventsMissingDigest(minChars: Int, limit: Int): List<ChatEvent>

    /** 写入摘要 */
    @Query("UPDATE chat_events SET digest = :digest WHERE id = :id")
    suspend fun updateDigest(id: Long, digest: String)

    /** 总行数 */
    @Query("SELECT COUNT(*) FROM chat_events")
    suspend fun countAll(): Int

    /** 尚无摘要的行数（跳过短消息与 tool_trace） */
    @Query("SELECT COUNT(*) FROM chat_events WHERE digest IS NULL AND LENGTH(content) > :minChars AND role != 'tool_trace'")
    suspend fun countMissingDigest(minChars: Int): Int

    /** 尚无 ftsText 的行数 */
    @Query("SELECT COUNT(*) FROM chat_events WHERE ftsText IS NULL")
    suspend fun countMissingFtsText(): Int

    /** 尚无向量的行数 */
    @Query("SELECT COUNT(*) FROM chat_events WHERE vectorBlob IS NULL")
    suspend fun countMissingVector(): Int

    /** 取某轮全部行（按时间正序） */
    @Query("SELECT * FROM chat_events WHERE turnId = :turnId ORDER BY timestamp ASC")
    suspend fun getByTurnId(turnId: String): List<ChatEvent>

    /** 某轮中 role 为 user 的行数 */
    @Query("SELECT COUNT(*) FROM chat_events WHERE turnId = :turnId AND role = 'user'")
    suspend fun countUserRowOfTurn(turnId: String): Int
}

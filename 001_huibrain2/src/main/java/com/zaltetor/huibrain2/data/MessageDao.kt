/*
 * Gives Room access to the messages table: a Flow of all rows in timestamp order, and suspend
 * calls to insert, count, and fetch or delete one turn. The latest user draft is found by
 * getLatestUserDraft, then edited or finalized and stamped as resent; both updates skip rows no
 * longer in draft status.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages ORDER BY timestamp ASC")
    fun getAllMessages(): Flow<List<Message>>

    @Insert
    suspend fun insert(message: Message): Long

    @Query("SELECT COUNT(*) FROM messages")
    suspend fun getCount(): Int

    @Query("SELECT * FROM messages WHERE turnId = :turnId")
    suspend fun getByTurnId(turnId: String): List<Message>

    @Query("DELETE FROM messages WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)

    // 更新草稿消息内容并在 finalize 时将 status 改为 final
    @Query("UPDATE messages SET content = :content, status = CASE WHEN :finalize THEN 'final' ELSE status END WHERE id = :id AND status = 'draft'")
    suspend fun updateDraftContent(id: Long, content: String, finalize: Boolean = false): Int

    @Query("SELECT * FROM messages WHERE isUser = 1 AND status = 'draft' ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestUserDraft(): Message?

    // 标记草稿消息已重新发送
    @Query("UPDATE messages SET resentAt = :resentAt WHERE turnId = :turnId AND isUser = 1 AND status = 'draft'")
    suspend fun markResent(turnId: String, resentAt: Long): Int
}

/*
 * Data access for memory_feedback: it inserts a row and returns its new id, reads one fact's
 * history oldest first, and reads the newest rows overall or for one action, up to a limit.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MemoryFeedbackDao {

    @Insert
    suspend fun insert(feedback: MemoryFeedback): Long

    @Query("SELECT * FROM memory_feedback WHERE factId = :factId ORDER BY createdAt ASC")
    suspend fun getByFact(factId: String): List<MemoryFeedback>

    @Query("SELECT * FROM memory_feedback ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<MemoryFeedback>

    @Query("SELECT * FROM memory_feedback WHERE action = :action ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getByAction(action: String, limit: Int): List<MemoryFeedback>

    /**
     * Rows whose turnId is NULL never equal the bound value, so they survive this delete.
     */
    @Query("DELETE FROM memory_feedback WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)
}

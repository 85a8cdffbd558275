/*
 * Room access to the progress row. upsert writes a whole row and get reads one. The two UPDATE
 * queries either move the row forward on success or count a failure. Every method defaults its id
 * to the singleton key.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoryExtractionCursorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cursor: MemoryExtractionCursor)

    @Query("SELECT * FROM memory_extractions WHERE id = :id")
    suspend fun get(id: String = MemoryExtractionCursor.SINGLETON_ID): MemoryExtractionCursor?

    @Query(
        "UPDATE memory_extractions SET lastSuccessCursor = :cursor, lastSuccessAt = :now, " +
            "consecutiveFailures = 0, lastFailureReason = NULL, updatedAt = :now WHERE id = :id",
    )
    /**
     * Like markFailure, this changes only an existing row. With no row it writes nothing, so
     * callers create the row first through upsert.
     */
    suspend fun markSuccess(cursor: Long, now: Long, id: String = MemoryExtractionCursor.SINGLETON_ID)

    @Query(
        "UPDATE memory_extractions SET consecutiveFailures = consecutiveFailures + 1, " +
            "lastFailureReason = :reason, updatedAt = :now WHERE id = :id",
    )
    suspend fun markFailure(reason: String, now: Long, id: String = MemoryExtractionCursor.SINGLETON_ID)
}

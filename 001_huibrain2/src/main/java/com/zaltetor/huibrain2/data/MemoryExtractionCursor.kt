/*
 * Room row in memory_extractions that holds one shared progress record: the last processed chat
 * id, when that success happened, and the run of failures since then.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "memory_extractions")
data class MemoryExtractionCursor(
    @PrimaryKey val id: String = SINGLETON_ID,
    val lastSuccessCursor: Long = 0L,
    val lastSuccessAt: Long? = null,
    val consecutiveFailures: Int = 0,
    val lastFailureReason: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val SINGLETON_ID = "memory_extraction_cursor"
    }
}

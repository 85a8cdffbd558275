/*
 * One feedback row on a fact. An id of 0 lets the database assign the key, and createdAt defaults
 * to the current time in milliseconds.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "memory_feedback",
    indices = [Index("factId"), Index("action"), Index("turnId")]
)
data class MemoryFeedback(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val factId: String,
    val action: String,
    val sourceEventId: Long? = null,
    val detailJson: String? = null,
    val turnId: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)

package com.zaltetor.huibrain2.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tool_traces",
    indices = [
        Index(value = ["turnId"]),
        Index(value = ["toolName", "startedAt"])
    ]
)
/**
 * Leave id at 0 so Room assigns a new one on insert.
 */
data class ToolTrace(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val turnId: String,
    val roundIndex: Int,
    val toolName: String,
    val argumentsJson: String,
    val resultSummary: String,
    val resultStatus: String,
    val startedAt: Long,
    val durationMs: Long
)

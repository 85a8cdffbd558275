package com.zaltetor.huibrain2.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 一次投喂任务（图片/PDF/文本）的断点行；页在 feed_pages。
 * status: RUNNING, SUSPENDED（等网）, FAILED。
 */
@Entity(tableName = "feed_tasks")
data class FeedTask(
    @PrimaryKey val taskId: String,
    val kind: String,
    val enableThinking: Boolean,
    @ColumnInfo(defaultValue = "0") val totalPages: Int = 0,
    @ColumnInfo(defaultValue = "RUNNING") val status: String = "RUNNING",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)

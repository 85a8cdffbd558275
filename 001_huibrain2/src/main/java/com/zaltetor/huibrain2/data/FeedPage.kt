/*
 * Room entity caching each page of a long pushed text, one row per task and page index.
 */
package com.zaltetor.huibrain2.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * 长文本推送分页:同一 taskId 下按 pageIndex 缓存,主键为 (taskId, pageIndex)。
 */
@Entity(
    tableName = "feed_pages",
    primaryKeys = ["taskId", "pageIndex"],
    indices = [Index("taskId")],
)
/**
 * The column default of 0 lets rows inserted without a failed value read as false.
 */
data class FeedPage(
    val taskId: String,
    val pageIndex: Int,
    val text: String?,       // 分页文本,可为空
    @ColumnInfo(defaultValue = "0") val failed: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)

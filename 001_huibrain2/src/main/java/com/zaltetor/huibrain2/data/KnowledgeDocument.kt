/*
 * Room entity for a document's catalog row, keyed by docId, which chunks point to through
 * sourceDocumentId.
 */
package com.zaltetor.huibrain2.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "knowledge_documents",
    indices = [
        Index(value = ["catalogPending"]),
        Index(value = ["pinned"]),
        Index(value = ["turnId"]),
    ],
)
/**
 * The chunk DAO's joined reads hide this document's chunks when sensitivity is 'secret'.
 * catalogRetryCount has a SQL default of 0.
 */
data class KnowledgeDocument(
    @PrimaryKey val docId: String,
    val title: String,
    val tags: String,
    val type: String,
    val summary: String,
    val sensitivity: String = "normal",
    val pinned: Boolean = false,
    val catalogPending: Boolean = false,
    @ColumnInfo(defaultValue = "0") val catalogRetryCount: Int = 0,
    val turnId: String? = null,
    val missingPages: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)

/*
 * Defines the Room row for one chat message, grouped into turns by turnId, which also carries
 * derived data filled in later: a digest, a vector blob and full-text text, each null until set.
 * Equality and hashing are written out by hand so that the ByteArray column is compared by content
 * rather than by array identity.
 */
package com.zaltetor.huibrain2.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The turnId index backs the lookups and deletes keyed by turn.
 */
@Entity(
    tableName = "chat_events",
    indices = [
        Index("turnId"),
        Index(value = ["role", "timestamp"])
    ]
)
data class ChatEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val turnId: String,
    val role: String,
    val content: String,               // 原文
    val status: String = "final",
    val timestamp: Long = System.currentTimeMillis(),
    val excludedFromExtraction: Boolean = false,
    val digest: String? = null,        // 摘要（可空）
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val vectorBlob: ByteArray? = null,
    val ftsText: String? = null        // 全文检索用文本（可空）
) {
    // 向量按内容比较；本方向量非空而对方为空时，按空数组比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatEvent) return false
        // Every field is compared in declaration order, including the generated id, so a row not
        // yet inserted (id 0) never equals its stored copy, which has an assigned id.
        if (id != other.id) return false
        if (turnId != other.turnId) return false
        if (role != other.role) return false
        if (content != other.content) return false
        if (status != other.status) return false
        if (timestamp != other.timestamp) return false
        if (excludedFromExtraction != other.excludedFromExtraction) return false
        if (digest != other.digest) return false
        if (vectorBlob != null) {
            if (!vectorBlob.contentEquals(other.vectorBlob ?: ByteArray(0))) return false
        } else if (other.vectorBlob != null) {
            return false
        }
        if (ftsText != other.ftsText) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds every field in declaration order with the usual multiplier of 31, mirroring the
        // fields checked in equals.
        var result = id.hashCode()
        result = 31 * result + turnId.hashCode()
        result = 31 * result + role.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + excludedFromExtraction.hashCode()
        result = 31 * result + (digest?.hashCode() ?: 0)
        // Hashes the blob by content, matching the content comparison in equals rather than the
        // array's identity.
        result = 31 * result + (vectorBlob?.contentHashCode() ?: 0)
        result = 31 * result + (ftsText?.hashCode() ?: 0)
        return result
    }
}

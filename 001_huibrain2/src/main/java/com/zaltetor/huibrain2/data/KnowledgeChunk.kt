/*
 * Room entity for one text chunk of a stored document, which may also carry its embedding as a
 * BLOB. Equality and hashing are overridden because the data-class versions would compare the
 * ByteArray by reference. With these overrides, two chunks holding the same vector bytes compare
 * equal.
 */
package com.zaltetor.huibrain2.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes on document, status and turnId back the DAO's filters and deletes on those columns.
 */
@Entity(
    tableName = "knowledge_chunks",
    indices = [
        Index(value = ["sourceDocumentId"]),
        Index(value = ["status"]),
        Index(value = ["turnId"]),
    ],
)
/**
 * An id of 0 lets Room assign the key on insert. chunkIndex orders chunks within one document,
 * with 0 marking the first chunk.
 */
data class KnowledgeChunk(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val content: String,
    val sourceDocumentId: String,
    val chunkIndex: Int,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val vectorBlob: ByteArray? = null,
    val type: String = "document_feed",
    val status: String = "active",
    val sourceChatEventIds: String? = null,
    val ftsText: String? = null,
    val turnId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KnowledgeChunk) return false
        // Compares every column and checks vectorBlob with contentEquals rather than by reference.
        // Two chunks whose blobs are both null count as matching on that column.
        return id == other.id &&
            content == other.content &&
            sourceDocumentId == other.sourceDocumentId &&
            chunkIndex == other.chunkIndex &&
            (vectorBlob?.contentEquals(other.vectorBlob ?: byteArrayOf()) ?: (other.vectorBlob == null)) &&
            type == other.type &&
            status == other.status &&
            sourceChatEventIds == other.sourceChatEventIds &&
            ftsText == other.ftsText &&
            turnId == other.turnId &&
            createdAt == other.createdAt
    }

    /**
     * Combines all columns with the multiplier 31. vectorBlob is hashed by its contents, so chunks
     * that equals treats as equal also get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + sourceDocumentId.hashCode()
        result = 31 * result + chunkIndex
        result = 31 * result + (vectorBlob?.contentHashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (sourceChatEventIds?.hashCode() ?: 0)
        result = 31 * result + (ftsText?.hashCode() ?: 0)
        result = 31 * result + (turnId?.hashCode() ?: 0)
        result = 31 * result + createdAt.hashCode()
        return result
    }
}

/*
 * Room queries over knowledge_chunks, and every read here keeps only rows with status 'active'.
 * The reads that return whole chunks for a document, an id list or the vector set join
 * knowledge_documents and drop chunks whose document has sensitivity 'secret'. The missing-vector
 * scan, the counts, the first-chunk lookup, the content read and the deletes use the chunk table
 * alone.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface KnowledgeChunkDao {
    @Insert
    suspend fun insert(chunk: KnowledgeChunk): Long

    /**
     * Because this is an inner join, an active chunk whose sourceDocumentId has no
     * knowledge_documents row is never returned.
     */
    @Query("SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.sourceDocumentId = :docId AND c.status = 'active' AND d.sensitivity != 'secret' ORDER BY c.chunkIndex ASC")
    suspend fun getActiveChunksByDocument(docId: String): List<KnowledgeChunk>

    /**
     * Loads every embedded active chunk in a single list.
     */
    @Query("SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.status = 'active' AND c.vectorBlob IS NOT NULL AND d.sensitivity != 'secret'")
    suspend fun getActiveVectorChunks(): List<KnowledgeChunk>

    @Query("SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.status = 'active' AND c.vectorBlob IS NOT NULL AND c.sourceDocumentId = :docId AND d.sensitivity != 'secret'")
    suspend fun getActiveVectorChunksByDocument(docId: String): List<KnowledgeChunk>

    /**
     * Ids that are inactive, secret or absent are left out, so the result can be shorter than ids.
     * There is no ORDER BY, so the rows have no set order.
     */
    @Query("SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.id IN (:ids) AND c.status = 'active' AND d.sensitivity != 'secret'")
    suspend fun getByIds(ids: List<Long>): List<KnowledgeChunk>

    /**
     * There is no join here, so chunks of secret documents are included too.
     */
    @Query("SELECT * FROM knowledge_chunks WHERE status = 'active' AND vectorBlob IS NULL")
    suspend fun getChunksMissingVector(): List<KnowledgeChunk>

    @Query("UPDATE knowledge_chunks SET vectorBlob = :vector WHERE id = :id")
    suspend fun updateVector(id: Long, vector: ByteArray)

    /**
     * Removes chunks in any status, not only active ones.
     */
    @Query("DELETE FROM knowledge_chunks WHERE sourceDocumentId = :docId")
    suspend fun deleteByDocument(docId: String)

    @Query("DELETE FROM knowledge_chunks WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)

    @Query("SELECT COUNT(*) FROM knowledge_chunks WHERE status = 'active'")
    suspend fun getActiveCount(): Int

    /**
     * Takes one row per document. For example, 5 active chunks with 2 null blobs give chunkCount 5
     * and missingVectorCount 2. The column aliases must match DocChunkStats property names for
     * Room to map them.
     */
    @Query("SELECT sourceDocumentId AS docId, COUNT(*) AS chunkCount, SUM(CASE WHEN vectorBlob IS NULL THEN 1 ELSE 0 END) AS missingVectorCount FROM knowledge_chunks WHERE status = 'active' GROUP BY sourceDocumentId")
    suspend fun countAllByDocument(): List<DocChunkStats>

    /**
     * Matches the exact text of chunk 0 and returns the ids of documents whose first chunk is
     * identical, or an empty list.
     */
    @Query("SELECT sourceDocumentId FROM knowledge_chunks WHERE status = 'active' AND chunkIndex = 0 AND content = :firstChunk")
    suspend fun findDocumentsByFirstChunk(firstChunk: String): List<String>

    @Query("SELECT content FROM knowledge_chunks WHERE sourceDocumentId = :docId AND status = 'active' ORDER BY chunkIndex ASC")
    suspend fun getActiveChunkContentsByDocument(docId: String): List<String>
}

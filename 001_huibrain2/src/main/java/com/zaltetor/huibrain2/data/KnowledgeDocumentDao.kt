/*
 * Room DAO for the knowledge_documents table. It inserts and updates whole rows and reads them for
 * the catalog and management lists. It also drives cataloging: rows flagged catalogPending are
 * selected, then the flag is cleared with filled-in metadata, a retry counter is bumped, or a
 * give-up summary is written. Both list queries put pinned rows first, then the most recent
 * updatedAt.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface KnowledgeDocumentDao {

    /**
     * An insert that conflicts with an existing key replaces the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(document: KnowledgeDocument)

    @Update
    suspend fun update(document: KnowledgeDocument)

    @Query("SELECT * FROM knowledge_documents WHERE docId = :docId")
    suspend fun getById(docId: String): KnowledgeDocument?

    /** 目录视图用。密钥级永远滤掉。 */
    @Query("SELECT * FROM knowledge_documents WHERE sensitivity != 'secret' ORDER BY pinned DESC, updatedAt DESC")
    suspend fun getAllForCatalog(): List<KnowledgeDocument>

    /** 管理页用：含私密资料。 */
    @Query("SELECT * FROM knowledge_documents ORDER BY pinned DESC, updatedAt DESC")
    suspend fun getAllForManagement(): List<KnowledgeDocument>

    @Query("SELECT * FROM knowledge_documents WHERE pinned = 1")
    suspend fun getPinned(): List<KnowledgeDocument>

    /**
     * Oldest createdAt first, so the longest-waiting documents are handled first.
     */
    @Query("SELECT * FROM knowledge_documents WHERE catalogPending = 1 ORDER BY createdAt ASC")
    suspend fun getPendingCatalog(): List<KnowledgeDocument>

    /**
     * This is the only query that clears catalogPending, and it also refreshes updatedAt.
     */
    @Query("UPDATE knowledge_documents SET title = :title, tags = :tags, type = :type, summary = :summary, " +
        "catalogPending = 0, updatedAt = :now WHERE docId = :docId")
    suspend fun markCatalogDone(docId: String, title: String, tags: String, type: String, summary: String, now: Long)

    @Query("UPDATE knowledge_documents SET catalogRetryCount = catalogRetryCount + 1 WHERE docId = :docId")
    suspend fun incrementCatalogRetry(docId: String)

    /**
     * Changes only summary and updatedAt; catalogPending and catalogRetryCount keep their values.
     */
    @Query("UPDATE knowledge_documents SET summary = :summary, updatedAt = :now WHERE docId = :docId")
    suspend fun markCatalogGivenUp(docId: String, summary: String, now: Long)

    @Query("UPDATE knowledge_documents SET pinned = :pinned, updatedAt = :now WHERE docId = :docId")
    suspend fun setPinned(docId: String, pinned: Boolean, now: Long)

    @Query("DELETE FROM knowledge_documents WHERE docId = :docId")
    suspend fun deleteByDocId(docId: String)

    /**
     * Deletes every row carrying this turnId, which may be several documents.
     */
    @Query("DELETE FROM knowledge_documents WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)

    @Query("SELECT COUNT(*) FROM knowledge_documents")
    suspend fun getCount(): Int
}

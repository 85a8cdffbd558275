/*
 * Declares the Room database over ten entity tables at schema version 10 and exposes DAO accessors
 * for the data areas. Its companion caches one shared instance, which the platform open functions
 * fill; closeAndClear closes that instance and empties the cache.
 */
package com.zaltetor.huibrain2.data

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        Message::class,
        ChatEvent::class,
        ToolTrace::class,
        KnowledgeDocument::class,
        KnowledgeChunk::class,
        FeedTask::class,
        FeedPage::class,
        ProfileFact::class,
        MemoryFeedback::class,
        MemoryExtractionCursor::class,
    ],
    version = 10,
    exportSchema = false,
)
/**
 * Room creates the concrete database through AppDatabaseConstructor, which returns the generated
 * implementation.
 */
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun chatEventDao(): ChatEventDao
    abstract fun toolTraceDao(): ToolTraceDao
    abstract fun knowledgeDocumentDao(): KnowledgeDocumentDao
    abstract fun knowledgeChunkDao(): KnowledgeChunkDao
    abstract fun feedTaskDao(): FeedTaskDao
    abstract fun profileFactDao(): ProfileFactDao
    abstract fun memoryFeedbackDao(): MemoryFeedbackDao
    abstract fun memoryExtractionCursorDao(): MemoryExtractionCursorDao

    companion object {
        // File name of the Room database.
        const val DB_FILE_NAME = "huibrain2_memory.db"

        // Cached instance, set by the platform open functions.
        @Volatile
        internal var INSTANCE: AppDatabase? = null

        /**
         * Close and clear the cached DB so the next open builds a fresh instance.
         */
        @Synchronized
        fun closeAndClear() {
            // Reading the volatile field once into a local keeps the open check and the close on
            // the same instance.
            val instance = INSTANCE
            if (instance != null && instance.isOpenCompat()) {
                instance.close()
            }
            // With the cache cleared, the next open call finds null and builds a new database.
            INSTANCE = null
        }
    }
}

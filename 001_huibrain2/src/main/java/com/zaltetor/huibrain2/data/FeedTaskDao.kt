/*
 * Declares the Room queries behind resumable feed tasks: one feed_tasks row per task and one
 * feed_pages row per page, addressed by taskId and pageIndex. A run creates the task, seeds its
 * page rows with insertPages, records each page's outcome with savePage and measures progress with
 * getDonePageCount against totalPages; getLiveTasks lists the tasks that are still unfinished.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Serves feed_tasks and their pages in feed_pages. */
@Dao
interface FeedTaskDao {
    @Insert
    suspend fun insertTask(task: FeedTask)

    @Query("SELECT * FROM feed_tasks WHERE taskId = :taskId")
    suspend fun getTask(taskId: String): FeedTask?

    @Query("SELECT taskId FROM feed_tasks")
    suspend fun getAllTaskIds(): List<String>

    /** Tasks still to run (RUNNING or SUSPENDED), oldest first. */
    @Query("SELECT * FROM feed_tasks WHERE status != 'FAILED' ORDER BY createdAt ASC")
    suspend fun getLiveTasks(): List<FeedTask>

    /**
     * updatedAt is set from the caller's now argument, not from the entity default.
     */
    @Query("UPDATE feed_tasks SET status = :status, updatedAt = :now WHERE taskId = :taskId")
    suspend fun updateStatus(taskId: String, status: String, now: Long)

    @Query("UPDATE feed_tasks SET totalPages = :totalPages, updatedAt = :now WHERE taskId = :taskId")
    suspend fun updateTotalPages(taskId: String, totalPages: Int, now: Long)

    /**
     * Removes only the task row; its feed_pages rows stay until deletePages runs with the same
     * taskId.
     */
    @Query("DELETE FROM feed_tasks WHERE taskId = :taskId")
    suspend fun deleteTask(taskId: String)

    @Query("DELETE FROM feed_pages WHERE taskId = :taskId")
    suspend fun deletePages(taskId: String)

    /** Existing rows are kept, so a resumed task keeps the pages it already recognised. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPages(pages: List<FeedPage>)

    @Query("SELECT * FROM feed_pages WHERE taskId = :taskId ORDER BY pageIndex")
    suspend fun getAllPages(taskId: String): List<FeedPage>

    /**
     * Writes text and failed together, so a later successful retry that passes failed=false clears
     * an earlier failed flag.
     */
    @Query("UPDATE feed_pages SET text = :text, failed = :failed, updatedAt = :updatedAtMs WHERE taskId = :taskId AND pageIndex = :pageIndex")
    suspend fun savePage(taskId: String, pageIndex: Int, text: String?, failed: Boolean, updatedAtMs: Long)

    /** Pages finished either way: recognised or given up. */
    @Query("SELECT COUNT(*) FROM feed_pages WHERE taskId = :taskId AND (text IS NOT NULL OR failed = 1)")
    suspend fun getDonePageCount(taskId: String): Int
}

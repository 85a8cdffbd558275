/*
 * Room DAO for the tool_traces table that inserts traces, reads them by turn, id, tool or recency,
 * searches argument text, and reports stored text lengths. Turn-scoped reads and deletes key on
 * turnId, and the search and tool queries return only rows whose resultStatus is 'ok'. The count
 * query returns a Flow that Room re-emits when the table changes.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ToolTraceDao {
    /**
     * Room returns the row id of the inserted trace.
     */
    @Insert
    suspend fun insert(trace: ToolTrace): Long

    /**
     * Ascending roundIndex returns a turn's rounds in round order.
     */
    @Query("SELECT * FROM tool_traces WHERE turnId = :turnId ORDER BY roundIndex ASC")
    suspend fun getByTurnId(turnId: String): List<ToolTrace>

    @Query("DELETE FROM tool_traces WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)

    /**
     * Newest first by startedAt, capped at limit rows.
     */
    @Query("SELECT * FROM tool_traces ORDER BY startedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<ToolTrace>

    @Query("SELECT * FROM tool_traces WHERE id = :id")
    suspend fun getById(id: Long): ToolTrace?

    @Query("SELECT * FROM tool_traces WHERE resultStatus = 'ok' AND argumentsJson LIKE '%' || :escapedTerm || '%' ESCAPE '\\' ORDER BY startedAt DESC LIMIT :limit")
    suspend fun searchArgs(escapedTerm: String, limit: Int): List<ToolTrace>

    /**
     * Sorting by turnId first keeps each turn's rows together, and id breaks startedAt ties so the
     * order is stable.
     */
    @Query("SELECT * FROM tool_traces WHERE resultStatus = 'ok' AND toolName IN (:toolNames) ORDER BY turnId ASC, startedAt ASC, id ASC")
    suspend fun getOkByToolNames(toolNames: List<String>): List<ToolTrace>

    @Query("SELECT * FROM tool_traces WHERE resultStatus = 'ok' AND toolName = :toolName ORDER BY startedAt DESC LIMIT :limit")
    suspend fun getRecentByTool(toolName: String, limit: Int): List<ToolTrace>

    /**
     * Scans every row with no filter or limit.
     */
    @Query("SELECT id, LENGTH(resultSummary) AS chars FROM tool_traces")
    suspend fun getAllForLengthScan(): List<TraceLength>

    /** Both-sides length scan: resultSummary and argumentsJson. */
    @Query("SELECT id, LENGTH(resultSummary) AS chars, LENGTH(argumentsJson) AS argChars FROM tool_traces")
    suspend fun getAllForBothLengthScan(): List<TraceLengths>

    /** Reactive count of traces invoking [toolName]. */
    @Query("SELECT COUNT(*) FROM tool_traces WHERE toolName = :toolName")
    fun countByToolFlow(toolName: String): Flow<Int>
}

package com.zaltetor.huibrain2.data

import java.util.concurrent.CancellationException

/**
 * Lightweight registry of turn-scoped deleters.
 *
 * Each [TurnDeleter] is wrapped in a try/catch sink so one failed delete doesn't
 * skip the rest; the caller receives a structured [DeletionResult] describing
 * which tables couldn't be removed.
 */
class DeletionRegistry(
    chatEventDao: ChatEventDao,
    messageDao: MessageDao,
    toolTraceDao: ToolTraceDao,
    knowledgeDocumentDao: KnowledgeDocumentDao,
    knowledgeChunkDao: KnowledgeChunkDao,
    profileFactDao: ProfileFactDao,
    memoryFeedbackDao: MemoryFeedbackDao,
) {
    /**
     * Every turn-scoped deleter, run in this order; `chat_events` comes first.
     */
    private val deleters: List<TurnDeleter> = listOf(
        object : TurnDeleter {
            override val tableName: String = "chat_events"
            override suspend fun deleteForTurn(turnId: String) { chatEventDao.deleteByTurnId(turnId) }
        },
        object : TurnDeleter {
            override val tableName: String = "messages"
            override suspend fun deleteForTurn(turnId: String) { messageDao.deleteByTurnId(turnId) }
        },
        object : TurnDeleter {
            override val tableName: String = "tool_traces"
            override suspend fun deleteForTurn(turnId: String) { toolTraceDao.deleteByTurnId(turnId) }
        },
        object : TurnDeleter {
            override val tableName: String = "knowledge_documents"
            override suspend fun deleteForTurn(turnId: String) { knowledgeDocumentDao.deleteByTurnId(turnId) }
        },
        object : TurnDeleter {
            override val tableName: String = "knowledge_chunks"
            override suspend fun deleteForTurn(turnId: String) { knowledgeChunkDao.deleteByTurnId(turnId) }
        },
        object : TurnDeleter {
            override val tableName: String = "profile_facts"
            override suspend fun deleteForTurn(turnId: String) { profileFactDao.deleteByTurnId(turnId) }
        },
        object : TurnDeleter {
            override val tableName: String = "memory_feedback"
            override suspend fun deleteForTurn(turnId: String) { memoryFeedbackDao.deleteByTurnId(turnId) }
        },
    )

    /**
     * Runs every deleter, collecting per-table failures so the caller can decide
     * how to surface them. CancellationException propagates so structured
     * concurrency / coroutine cancellation still wins.
     */
    suspend fun deleteAll(turnId: String): DeletionResult {
        // Names of the tables whose delete threw, in deleter order. It is empty when every delete
        // returned normally.
        val failed = mutableListOf<String>()
        for (deleter in deleters) {
            try {
                // Nothing here wraps the deletes in one transaction, so if a later table fails,
                // the earlier deletes stay applied.
                deleter.deleteForTurn(turnId)
            } catch (e: CancellationException) {
                // Must stay ahead of the generic catch, since CancellationException is an
                // Exception; otherwise a cancelled coroutine would be logged as a failed table and
                // the loop would keep going.
                throw e
            } catch (_: Exception) {
                // Single-table failure must not abort the rest of the cleanup.
                failed.add(deleter.tableName)
            }
        }
        // Counts are per deleter, not per row. For example, 7 deleters with 2 failures gives
        // succeeded = 5 and total = 7. A table with no rows for the turn still counts as
        // succeeded.
        val total = deleters.size
        val ok = total - failed.size
        return DeletionResult(succeeded = ok, total = total, failedTables = failed)
    }
}

package com.zaltetor.huibrain2.data

/**
 * Result of running [DeletionRegistry.deleteAll]. Callers that care about partial-success
 * semantics inspect [failedTables]; callers that only need "did everything go cleanly"
 * use [allSucceeded].
 */
data class DeletionResult(
    val succeeded: Int,
    val total: Int,
    val failedTables: List<String>,
) {
    /**
     * This reads only failedTables, so it is also true when total is zero.
     */
    val allSucceeded: Boolean get() = failedTables.isEmpty()
}

package com.zaltetor.huibrain2.data

/**
 * Projection used by the full-table length scan of resultSummary.
 *
 * [id]    Trace row PK.
 * [chars] `LENGTH(resultSummary)` from SQLite.
 */
data class TraceLength(val id: Long, val chars: Int)

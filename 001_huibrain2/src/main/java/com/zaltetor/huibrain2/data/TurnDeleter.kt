package com.zaltetor.huibrain2.data

/**
 * Turn-cascade deletion contract.
 */
interface TurnDeleter {
    /** Table name. */
    val tableName: String

    /**
     * Delete all rows in this table for [turnId].
     */
    suspend fun deleteForTurn(turnId: String)
}

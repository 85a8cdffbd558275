/*
 * Runs a suspend block as one Room transaction on the writer connection, so every query inside
 * shares its write lock.
 */
package com.zaltetor.huibrain2.data

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import com.zaltetor.huibrain2.core.platform.TxRunner

/** 桌面 [TxRunner]:在写连接上开 `Immediate` 事务(BEGIN IMMEDIATE,一上来取写锁,免写/写升级
 *  竞态;见 [immediateTransaction]),事务块内的查询也持写锁默认串行。 */
class DesktopTxRunner(private val db: AppDatabase) : TxRunner {
    /**
     * Returns the block's result once the transaction commits.
     */
    override suspend fun <R> run(block: suspend () -> R): R =
        db.useWriterConnection { conn ->
            conn.immediateTransaction { block() }
        }
}

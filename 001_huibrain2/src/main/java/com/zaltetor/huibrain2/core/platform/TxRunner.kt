package com.zaltetor.huibrain2.core.platform

/**
 * 平台相关的事务包裹门面。
 */
interface TxRunner {
    /** 在一次事务中执行 block。 */
    suspend fun <R> run(block: suspend () -> R): R
}

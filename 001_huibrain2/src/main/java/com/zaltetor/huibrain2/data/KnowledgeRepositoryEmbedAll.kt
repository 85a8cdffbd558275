/*
 * Each chunk is embedded in its own coroutine, limited by the shared semaphore. Results keep chunk
 * order, and entries may be null.
 */
package com.zaltetor.huibrain2.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** 并发算向量，有界并发，顺序保持。 */
internal suspend fun KnowledgeRepository.embedAll(
    chunks: List<String>,
    limiter: Semaphore
): List<FloatArray?> = coroutineScope {
    val jobs = chunks.map { text -> async { embedWithPermit(limiter, text) } }
    jobs.awaitAll()
}

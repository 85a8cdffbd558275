/*
 * Recognizes all PDF pages concurrently. Each index from 0 until pageCount gets its own async
 * RecognizePdfPage, and all of them share handled, pages, finished and the limiter semaphore. A
 * sibling coroutine in the same scope runs the network watch.
 */
package com.zaltetor.huibrain2.data

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * 并发识别 PDF 的所有页，期间监视网络；结束或出错时停止监视。
 */
internal class RecognizePdfAll(
    private val pageCount: Int,
    private val pipeline: FeedPipeline,
    private val handled: BooleanArray,
    private val limiter: Semaphore,
    private val pages: Array<String?>,
    private val donePagesBefore: Int,
    private val progress: FeedPipeline.ProgressSink,
    private val finished: AtomicInteger,
    private val totalPages: Int,
    private val enableThinking: Boolean,
    private val file: File,
) {
    suspend operator fun CoroutineScope.invoke(): List<Unit> {
        // Cancelling the watch in finally ends it both when every page completes and when awaitAll
        // throws.
        val watch = launch {
            RecognizePdfWatch(pipeline)()
        }
        return try {
            (0 until pageCount).map { i ->
                async {
                    RecognizePdfPage(
                        handled, i, limiter, pages, pipeline, donePagesBefore, progress,
                        finished, totalPages, enableThinking, file,
                    )()
                }
            }.awaitAll()
        } finally {
            watch.cancel()
        }
    }
}

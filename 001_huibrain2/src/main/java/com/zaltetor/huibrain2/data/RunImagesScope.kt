/*
 * Analyses a whole batch with one PageWorker per file. Every worker shares the same flags, output
 * array, semaphore and counter. The semaphore, not the number of files, limits how much work runs
 * at once. Worker index i writes pages[i] for files[i].
 */
package com.zaltetor.huibrain2.data

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** 每页一个 async worker 并发分析；期间并行监听网络，结束（含异常）后取消监听。 */
internal class RunImagesScope(
    private val files: List<File>,
    private val pipeline: FeedPipeline,
    private val handled: BooleanArray,
    private val limiter: Semaphore,
    private val pages: Array<String?>,
    private val progress: FeedPipeline.ProgressSink,
    private val finished: AtomicInteger,
    private val total: Int,
    private val enableThinking: Boolean,
) {

    suspend operator fun invoke() = coroutineScope {
            // The watcher is a sibling child of the workers, so it runs beside them.
            val watch = launch { WatchNetworkTask(pipeline).invoke() }
            try {
                // If any worker throws, awaitAll fails and coroutineScope cancels the remaining
                // workers.
                files.mapIndexed { index, file ->
                    async {
                        PageWorker(
                            handled,
                            index,
                            limiter,
                            pages,
                            pipeline,
                            progress,
                            finished,
                            total,
                            enableThinking,
                            file,
                        ).invoke()
                    }
                }.awaitAll()
            } finally {
                // Without this, coroutineScope would also wait for the watcher to end before
                // returning.
                watch.cancel()
            }
        }
}

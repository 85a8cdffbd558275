/*
 * Handles one page of a batch using state shared with the other workers: the handled flags, the
 * pages array, the finished counter and the semaphore. The byte load and the vision call both run
 * while a permit is held, so the limiter caps loading as well as analysis.
 */
package com.zaltetor.huibrain2.data

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 单页 worker：已处理的页跳过；在 [limiter] 许可内于 IO 线程取 JPEG 字节并做视觉分析，
 * 取不到字节时该页结果为 null。进度的「已完 n/total」用原子计数。
 */
internal class PageWorker(
    private val handled: BooleanArray,
    private val index: Int,
    private val limiter: Semaphore,
    private val pages: Array<String?>,
    private val pipeline: FeedPipeline,
    private val progress: FeedPipeline.ProgressSink,
    private val finished: AtomicInteger,
    private val total: Int,
    private val enableThinking: Boolean,
    private val file: File,
) {

    suspend operator fun invoke() {
        if (handled[index]) return
        val text = limiter.withPermit {
            val bytes = withContext(Dispatchers.IO) {
                VisionBytesLoader(this@PageWorker.pipeline, this@PageWorker.file).invoke()
            } ?: return@withPermit null
            pipeline.callVision(
                bytes, enableThinking, progress, { finished.get() }, total,
            )
        }
        // The result is stored, marked and saved even when it is null, so a page with no bytes is
        // not retried.
        pages[index] = text
        handled[index] = true
        pipeline.savePage(index, text)
        // incrementAndGet returns this page's completion count. For example, the third page to
        // finish out of 10 gets the label for (3, 10).
        progress.report(pipeline.pageLabel(finished.incrementAndGet(), total))
    }
}

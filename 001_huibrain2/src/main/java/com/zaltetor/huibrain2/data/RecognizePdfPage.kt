/*
 * Handles one page index: renders and recognizes it under the shared semaphore, then stores the
 * text, marks the page handled, saves it and reports progress.
 */
package com.zaltetor.huibrain2.data

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 识别 PDF 的单页：渲染、调用视觉识别、保存结果并上报进度。已处理过的页直接跳过。
 */
internal class RecognizePdfPage(
    private val handled: BooleanArray,
    private val index: Int,
    private val limiter: Semaphore,
    private val pages: Array<String?>,
    private val pipeline: FeedPipeline,
    private val donePagesBefore: Int,
    private val progress: FeedPipeline.ProgressSink,
    private val finished: AtomicInteger,
    private val totalPages: Int,
    private val enableThinking: Boolean,
    private val file: File,
) {
    suspend operator fun invoke() {
        // Pages already marked handled return without saving or reporting again.
        if (handled[index]) return
        val text: String? = limiter.withPermit { // 用信号量限制并发识别的页数
            // Rendering happens inside the permit, so it counts toward the concurrency limit.
            val bytes = withContext(Dispatchers.IO) { RecognizePdfBytes(pipeline, file, index)() }
            if (bytes == null) null
            else pipeline.callVision(
                bytes, enableThinking,
                progress, { donePagesBefore + finished.get() }, totalPages,
            )
        }
        pages[index] = text
        handled[index] = true
        // The saved position is offset by donePagesBefore; with 10 earlier pages, index 2 is saved
        // as 12.
        pipeline.savePage(donePagesBefore + index, text)
        // finished counts completions, not indexes, so pages finishing out of order still give a
        // rising count.
        progress.report(pipeline.pageLabel(donePagesBefore + finished.incrementAndGet(), totalPages))
    }
}

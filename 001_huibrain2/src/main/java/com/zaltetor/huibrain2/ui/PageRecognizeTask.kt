/*
 * Recognizes a single page: while holding a semaphore permit it fetches the page JPEG on the IO
 * dispatcher and sends it to vision, then stores the text in its slot or sets the shared failure
 * flag.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * 识别一页（受限流）。
 * 单页失败标记，其余页不受影响。
 */
class PageRecognizeTask(
    private val limiter: Semaphore,
    private val failed: Ref.BooleanRef,
    private val pages: Array<String?>,
    private val index: Int,
    private val desk: AttachmentDesk,
    private val enableThinking: Boolean,
    private val uri: SourceRef,
    private val fileName: String,
) {
    suspend operator fun invoke() {
        val text = limiter.withPermit {
            val jpeg = withContext(Dispatchers.IO) { PageJpegFetch(desk, uri, index)() }
            jpeg?.let { desk.callVision(it, enableThinking) }
        }
        // Each task writes only its own index; a missing JPEG and a null vision result both count
        // as failure.
        if (text == null) failed.element = true else pages[index] = text
        // 有识别注记时在进度条记一条（页码从 1 起）。
        VisionNote.of(text)?.let { desk.phaseBar.note(VisionNote.pageLine(fileName, index + 1, it)) }
    }
}

/*
 * Recognizes a range of PDF pages concurrently and returns one text per page, in range order.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** 逐页识别。每页 = pdfPageJpeg 光栅化（IO 线程）→ vision 识别 → 该页文字。
 *  某页取不到图片时该页记 null。
 *
 *  [limiter] 限制同时识别的页数，光栅化和识别都在拿到许可之后进行。
 *  [deep] 原样传给 vision。
 *  识别结果里若有 VisionNote，就以 [shown] 和页码在 phaseBar 上记一行。 */
internal suspend fun ProjectTools.readPdfTexts(
    range: IntRange,
    limiter: Semaphore,
    ref: SourceRef,
    deep: Boolean,
    shown: String,
): List<String?> = coroutineScope {
    // The map keeps results aligned with range order even when pages finish out of order. awaitAll
    // fails on the first failed page, and coroutineScope then cancels the rest.
    range.map { pageIndex ->
        async {
            val piece = limiter.withPermit {
                val jpeg = withContext(Dispatchers.IO) {
                    source.pdfPageJpeg(ref, pageIndex)
                } ?: return@withPermit null
                vision(jpeg, deep)
            }
            // The note is logged after the permit is released; if phaseBar is null nothing is
            // recorded.
            VisionNote.of(piece)?.let { note ->
                phaseBar?.note(VisionNote.pageLine(shown, pageIndex + 1, note))
            }
            piece
        }
    }.awaitAll()
}

/*
 * Recognizes every page of a document by starting one coroutine per page index, all sharing one
 * semaphore, one failure flag and one result array.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * 识别全部页（各页并发、共享限流）。
 */
class PageRecognizeAll(
    private val pageCount: Int,
    private val limiter: Semaphore,
    private val failed: Ref.BooleanRef,
    private val pages: Array<String?>,
    private val desk: AttachmentDesk,
    private val enableThinking: Boolean,
    private val uri: SourceRef,
    private val fileName: String,
) {
    suspend operator fun invoke() = coroutineScope {
        // An exception in any page task cancels the other tasks and is rethrown, while a null
        // result only sets the failure flag.
        List(pageCount) { index ->
            async { PageRecognizeTask(limiter, failed, pages, index, desk, enableThinking, uri, fileName).invoke() }
        }.awaitAll()
    }
}

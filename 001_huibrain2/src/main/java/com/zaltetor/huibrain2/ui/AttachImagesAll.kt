/*
 * Recognizes a batch of pending images concurrently, each in its own async, with the shared
 * semaphore capping how many recognitions run at once. Each result is written back to its
 * placeholder attachment by id. A shared counter tallies completions for progress reports.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 为 [pending] 的每条启一个 async，经 [limiter] 限并发识别，结果就地填充 UI 占位项。
 *
 * 逐张 async 任意顺序完成；用 [finished] 计数，每完成一张就回调 reportImageProgress，
 * 最后 awaitAll 等待全部完成。
 */
internal suspend fun CoroutineScope.attachImagesAll(
    pending: List<Triple<String, SourceRef, String>>,
    limiter: Semaphore,
    desk: AttachmentDesk,
    finished: Ref.IntRef,
    total: Int,
    enableThinking: Boolean,
): List<Unit> =
    pending.map { (id, uri, name) -> async { attachImagesOne(id, uri, name, limiter, desk, finished, total, enableThinking) } }.awaitAll()

/**
 * 识别单张图片并回写对应附件；识别成功时保存已发送副本，若附件在此期间已被移除则删掉该副本。
 */
private suspend fun attachImagesOne(
    id: String,
    uri: SourceRef,
    name: String,
    limiter: Semaphore,
    desk: AttachmentDesk,
    finished: Ref.IntRef,
    total: Int,
    enableThinking: Boolean,
) {
    // The permit is held only while recognizing. A null result marks this image as failed.
    val text = limiter.withPermit { desk.recognizeImage(uri, enableThinking) }
    VisionNote.of(text)?.let { desk.phaseBar.note(VisionNote.imageLine(name, it)) }
    // A sent copy is kept only for successful recognitions.
    val kept = if (text == null) null else desk.keepSent(uri)
    desk.updateAttachment(id) {
        if (text == null) {
            it.copy(failure = "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！")
        } else {
            desk.withText(it, text).copy(kept = kept)
        }
    }
    // If the attachment was removed during recognition, nothing holds the kept copy, so it is
    // deleted.
    if (kept != null) {
        val current = desk._attachments.value ?: emptyList()
        if (current.none { it.id == id }) {
            desk.filesDir?.let { ImageStore.deleteSent(it, kept) }
        }
    }
    // Counted whether the image failed or succeeded; for example, the third finished of five
    // reports (3, 5).
    finished.element = finished.element + 1
    desk.reportImageProgress(finished.element, total)
}

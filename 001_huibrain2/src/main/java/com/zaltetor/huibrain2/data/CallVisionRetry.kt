/*
 * Called on each callVision retry, it reports a retrying status line with the done() count and the
 * total.
 */
package com.zaltetor.huibrain2.data

/**
 * callVision 的重试回调：上报重试进度，多次重试且离线时中止。
 */
internal class CallVisionRetry(
    private val progress: FeedPipeline.ProgressSink,
    private val done: () -> Int,
    private val total: Int,
    private val pipeline: FeedPipeline,
) {
    suspend operator fun invoke(attempt: Int, note: String?) {
        // 重试提示也带上「已识别 N 页，共 M 页」
        progress.report(
            FeedTexts.statusLine(
                "网络不佳，正在重试……已识别{N}页，共{M}页",
                done(), total
            )
        )
        // Once attempt reaches SUSPEND_AFTER_RETRIES while offline, NoNetworkException is thrown
        // out of the callback.
        if (attempt >= FeedPipeline.SUSPEND_AFTER_RETRIES && pipeline.network.isOffline()) throw FeedPipeline.NoNetworkException()
    }
}

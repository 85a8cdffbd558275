/*
 * Runs pipeline.watchNetwork until it returns or is cancelled.
 */
package com.zaltetor.huibrain2.data

/**
 * 识别期间监视网络状态。
 */
internal class RecognizePdfWatch(
    private val pipeline: FeedPipeline,
) {
    suspend operator fun invoke() {
        pipeline.watchNetwork()
    }
}

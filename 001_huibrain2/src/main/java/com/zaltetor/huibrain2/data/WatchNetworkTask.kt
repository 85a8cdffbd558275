/*
 * Wraps the pipeline's network watch so it can be launched as its own child job.
 */
package com.zaltetor.huibrain2.data

/** 调用 [FeedPipeline.watchNetwork]，与各页视觉分析并行运行。 */
internal class WatchNetworkTask(
    private val pipeline: FeedPipeline,
) {

    suspend operator fun invoke() = pipeline.watchNetwork()
}

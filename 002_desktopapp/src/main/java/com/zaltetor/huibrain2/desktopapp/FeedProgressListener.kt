/*
 * Turns desktop feed callbacks into UI state. Progress becomes a Working state whose label notes
 * the other queued tasks. A finished task records a receipt and then refreshes the feed.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.data.FeedPipeline
import com.zaltetor.huibrain2.data.FeedTaskRunner
import com.zaltetor.huibrain2.data.FeedTexts
import com.zaltetor.huibrain2.desktop.DesktopFeed
import kotlinx.coroutines.launch

/** 喂食进度广播员：上屏【给人看】的中文短句（不露 task id），
 *  并把本轮成功/失败的收据入账。 */
class FeedProgressListener(private val graph: AppGraph) : DesktopFeed.Listener {
    override suspend fun onProgress(taskId: String, label: String) {
        // Subtracts the reporting task itself. For example, 3 live tasks give 2 others, and an
        // empty list clamps to 0.
        val others = (graph.feedDao.getLiveTasks().size - 1).coerceAtLeast(0)
        graph.scope.launch { graph.feedState.value = AppGraph.FeedState.Working(FeedTexts.withQueue(label, others)) }
    }
    override fun onFinished(taskId: String, kind: FeedPipeline.Kind, outcome: FeedTaskRunner.Outcome) {
        graph.scope.launch {
            when (outcome) {
                is FeedTaskRunner.Outcome.Succeeded -> graph.receipts.addOk(kind.name, outcome.text, outcome.missingPages)
                is FeedTaskRunner.Outcome.Failed    -> graph.receipts.addFailed(kind.name, outcome.text)
                FeedTaskRunner.Outcome.Suspended    -> {} // 不入收据，只刷新
            }
            // Runs after the receipt step for every outcome, including Suspended.
            graph.refreshFeed()
        }
    }
}

/*
 * A closed set of feed screen states; every state except Home carries a FeedPipeline.Kind, and
 * Confirm also holds the chosen files and the thinking flag.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.data.FeedPipeline
import java.io.File

internal sealed class FeedStep {
    data object Home : FeedStep()
    data class AskThinking(val kind: FeedPipeline.Kind) : FeedStep()
    data class Flow(val kind: FeedPipeline.Kind, val textMode: Boolean) : FeedStep()
    data class Confirm(val kind: FeedPipeline.Kind, val files: List<File>, val thinking: Boolean) : FeedStep()
}

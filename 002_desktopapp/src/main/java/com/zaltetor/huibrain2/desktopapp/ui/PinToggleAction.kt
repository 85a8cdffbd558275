/*
 * A no-argument action that flips a document's pinned flag and hands the work to
 * runKnowledgeAction along with the scope and the reload counter.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import com.zaltetor.huibrain2.data.KnowledgeDocument
import com.zaltetor.huibrain2.desktopapp.AppGraph
import kotlinx.coroutines.CoroutineScope

internal class PinToggleAction(
    private val g: AppGraph,
    private val doc: KnowledgeDocument,
    private val scope: CoroutineScope,
    private val reloadState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The new value is the negation of the pinned flag captured in this document snapshot, not
        // a fresh read.
        runKnowledgeAction(scope, reloadState) { g.knowledge.setPinned(doc.docId, !doc.pinned) }
    }
}

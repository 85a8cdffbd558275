/*
 * Lists the fed knowledge documents and deletes them after a confirmation. A reload counter drives
 * a LaunchedEffect that fetches the list again, and runKnowledgeAction raises that counter after
 * each operation so the list shows the change. A nullable state holds the document waiting for
 * deletion, and the confirm dialog shows while it is set.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.ui.KnowledgeTexts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 知识库管理：投喂过的资料逐份列出，可设为常驻或删除。 */
@Composable
fun KnowledgePage(g: AppGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts empty, so the empty hint shows until the first fetch completes.
    val docs = remember { mutableStateOf(emptyList<KnowledgeRepository.ManagedDocument>()) }
    val reload = remember { mutableIntStateOf(0) }
    val deleting = remember { mutableStateOf<KnowledgeRepository.ManagedDocument?>(null) }
    // Runs on first composition and again whenever reload changes value.
    LaunchedEffect(reload.intValue) { docs.value = g.knowledge.getManagedDocuments() }

    PageFrame(KnowledgeTexts.TITLE, null, onClose) {
        Column(Modifier.fillMaxSize()) {
            val items = docs.value
            if (items.isEmpty()) HbText(KnowledgeTexts.EMPTY_HINT, 16.sp, Modifier.padding(top = 24.dp), color = HbColors.hint)
            // KnowledgePageItem returns a row renderer that is called with the lazy item scope and
            // an index; it receives the reload and deleting states, so rows can reach the same
            // reload and confirm-dialog path.
            val item = KnowledgePageItem(items, scope, g, reload, deleting)
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Rows are keyed by docId, so they keep their identity across reloads.
                items(items.size, key = { items[it].doc.docId }) { i -> item(this, i) }
            }
        }
    }

    deleting.value?.let { md ->
        HbDialog(onDismiss = { deleting.value = null }) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                HbText(KnowledgeTexts.DELETE_TITLE, 19.sp, weight = FontWeight.Bold)
                HbText(
                    KnowledgeTexts.DELETE_MESSAGE.replace("{title}", md.doc.title).replace("{n}", md.chunkCount.toString()),
                    16.sp, lineHeight = 25.sp,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    HbButton(KnowledgeTexts.LABEL_CANCEL, { deleting.value = null }, primary = false)
                    Spacer(Modifier.width(12.dp))
                    HbButton(KnowledgeTexts.LABEL_DELETE, {
                        // The dialog closes before the delete starts, so it does not wait for the
                        // operation.
                        deleting.value = null
                        runKnowledgeAction(scope, reload, DeleteDocumentAction(g, md))
                    })
                }
            }
        }
    }
}

/** 在页面作用域里跑一次资料或记忆操作，跑完重读列表。 */
internal fun runKnowledgeAction(scope: CoroutineScope, reload: MutableIntState, block: suspend () -> Unit) {
    scope.launch {
        // If block throws, the increment below is skipped and the list is not reloaded.
        block()
        reload.intValue++
    }
}

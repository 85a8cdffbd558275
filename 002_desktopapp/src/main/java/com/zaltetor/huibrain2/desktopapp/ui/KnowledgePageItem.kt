/*
 * Renders one entry of a lazily built document list, chosen by index from the list given at
 * construction. Each entry shows the title, a status line, an optional missing-pages note, a
 * summary and a right-aligned action row, and ends with a divider. The scope, graph and reload
 * counter go to PinToggleAction, and the shared deleting state goes to SetDeletingAction.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaltetor.huibrain2.data.FeedTexts
import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.utils.MissingPages

import kotlinx.coroutines.CoroutineScope

/** 资料列表单项：行1标题(★)，行2状态，缺页行，摘要(maxLines=3)，操作行，1dp分隔。LazyColumn items 版本。 */
class KnowledgePageItem(
    private val items: List<KnowledgeRepository.ManagedDocument>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val reload: MutableIntState,
    private val deleting: MutableState<KnowledgeRepository.ManagedDocument?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the lookup throws IndexOutOfBoundsException.
        val md = items[index]
        val d = md.doc
        Column(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            HbText(if (d.pinned) "★ ${d.title}" else d.title, size = 17.sp)
            HbText(
                buildList {
                    add(d.type)
                    // The {n} placeholder is replaced with the chunk count, so 12 chunks gives "12
                    // 段".
                    add("{n} 段".replace("{n}", md.chunkCount.toString()))
                    if (d.catalogPending) add("目录整理中")
                    // Only a positive count adds this part. For example, type "pdf" with 12
                    // chunks, a pending catalog and 3 missing vectors joins to "pdf · 12 段 · 目录整理中
                    // · 3 段待建索引".
                    if (md.missingVectorCount > 0) add("{n} 段待建索引".replace("{n}", md.missingVectorCount.toString()))
                }.joinToString(" · "),
                size = 14.sp, color = HbColors.hint,
            )
            val missing = MissingPages.decode(d.missingPages)
            // The warning line appears only when decoding yields at least one page.
            if (missing.isNotEmpty()) {
                BasicText(
                    FeedTexts.missingNote(missing, d.createdAt),
                    style = TextStyle(color = HbColors.error, fontSize = 14.sp, lineHeight = 21.sp),
                )
            }
            // Empty or whitespace-only summaries add no text row.
            if (d.summary.isNotBlank()) {
                BasicText(
                    d.summary,
                    style = TextStyle(color = HbColors.textSub, fontSize = 14.sp, lineHeight = 21.sp),
                    overflow = TextOverflow.Ellipsis, maxLines = 3,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                ActionText(
                    if (d.pinned) "取消常驻" else "设为常驻",
                    HbColors.brainReady,
                    remember(scope, graph, d) { PinToggleAction(graph, d, scope, reload) },
                )
                // Keyed on md alone.
                ActionText("删除", HbColors.textSub, remember(md) { SetDeletingAction(md, deleting) })
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
        }
    }
}

/*
 * Renders one profile fact as an item of a lazy list: its value text, a line with its creation day
 * and source, edit and delete actions, and a divider. The class holds the full list and two shared
 * states. Invoking it with an index reads the fact at that index. Clicking an action writes that
 * fact into the matching state, so code holding those states can react.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaltetor.huibrain2.data.ProfileFact
import com.zaltetor.huibrain2.ui.MemoryValue

import java.text.SimpleDateFormat
import java.util.Date

internal class MemoryItemContent(
    val items: List<ProfileFact>,
    val day: SimpleDateFormat,
    val editing: MutableState<ProfileFact?>,
    val deleting: MutableState<ProfileFact?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws IndexOutOfBoundsException.
        val f = items[i]
        // Rejected facts stay in the list, but their value is drawn at 40% opacity.
        val rejected = f.status == "REJECTED"
        // 来源说明：区分"是自己说的还是推断的"
        val category = f.status
        // Any status other than the two named ones, including an unknown one, gets the "said by
        // the user" label.
        val what = when (category) {
            "IMPLIED_ACTIVE" -> "小慧推断的"
            "REJECTED" -> "已标记为错误"
            else -> "您自己说的"
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
        ) {
            BasicText(
                MemoryValue.of(f.valueJson),
                style = TextStyle(
                    color = HbColors.text,
                    fontSize = 17.sp,
                    lineHeight = 26.sp
                ),
                modifier = Modifier.alpha(if (rejected) 0.4f else 1f)
            )
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the date and source label the width left over after the two
                // actions, which keeps the actions at the row's end.
                HbText(
                    "${day.format(Date(f.createdAt))} · $what",
                    color = HbColors.hint,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                // Keying remember on f keeps the same click lambda across recompositions and
                // builds a new one only when this slot shows a different fact.
                val onEdit = remember(f) { { editing.value = f } }
                ActionText("修改", HbColors.brainReady, onEdit)
                val onDelete = remember(f) { { deleting.value = f } }
                ActionText("删除", HbColors.textSub, onDelete)
            }
            Spacer(Modifier.height(8.dp))
            // A 1 dp box filled with the divider color separates this fact from the next.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(HbColors.divider)
            )
        }
    }
}

package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- 项目模块 ----

// ---- 对话框 ----
@Composable
private fun NameDialog(
    title: String, initial: String, confirm: String,
    onCancel: () -> Unit, onConfirm: (String) -> Unit,
) {
    // Seeded from initial only on first composition, so a later change to initial while the dialog
    // stays shown does not reset the typed name.
    val name = remember { mutableStateOf(initial) }
    HbOverlay(width = 560.dp) { nameDialogContent(title, name, onCancel, confirm, onConfirm) }
}

@Composable
private fun TableHeader(cols: List<Pair<String, Dp>>) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        cols.forEachIndexed { i, (t, w) ->
            if (i > 0) {
                // A 1dp divider and 6dp gap go before every column but the first, so n columns get
                // n-1 dividers.
                Box(Modifier.width(1.dp).height(22.dp).background(HbColors.textSub))
                Spacer(Modifier.width(6.dp))
            }
            // A width of 0.dp means the column takes the remaining space.
            val m = if (w == 0.dp) Modifier.weight(1f) else Modifier.width(w)
            Box(m) { HbText(t, fontSize = 20.sp) }
        }
    }
}

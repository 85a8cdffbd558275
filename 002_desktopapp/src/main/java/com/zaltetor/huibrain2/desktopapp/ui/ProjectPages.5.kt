package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TableRow(cols: List<Pair<String, Dp>>, selected: Boolean, onClick: () -> Unit) {
    // Background and clickable come before padding, so both the selection highlight and the tap
    // target cover the vertical padding too.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) HbColors.selected else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gaps go only between columns, so three columns add two 7 dp spacers, 14 dp in all.
        cols.forEachIndexed { i, (t, w) ->
            if (i > 0) Spacer(Modifier.width(7.dp))
            // A zero width makes the column fill the remaining space
            val mod = if (w == 0.dp) Modifier.weight(1f) else Modifier.width(w)
            Box(mod, contentAlignment = Alignment.TopStart) {
                // One line with an ellipsis keeps every row the same height, however long the
                // text.
                BasicText(t, style = TextStyle(color = HbColors.text, fontSize = 17.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun ToolIcon(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // A disabled icon is dimmed to 0.3 alpha and ignores taps.
    Image(icon, contentDescription = null,
        modifier = Modifier.size(24.dp).alpha(if (enabled) 1f else 0.3f)
            .clickable(enabled = enabled, onClick = onClick),
        colorFilter = ColorFilter.tint(HbColors.textSub))
}

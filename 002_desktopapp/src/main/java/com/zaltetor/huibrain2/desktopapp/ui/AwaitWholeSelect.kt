/*
 * Counts quick primary clicks in the Initial pass, so a third chained click is consumed and fires
 * onTriple before child handlers see it; a secondary press is consumed and reported to onRight
 * only while selected is true.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.dp

/** 三击「整段选中」+ 右键菜单：在 Initial 阶段数快速连击。 */
internal suspend fun AwaitPointerEventScope.awaitWholeSelect(
    onTriple: () -> Unit,
    selected: Boolean,
    onRight: (Offset) -> Unit,
) {
    var count = 0; var lastUp = 0L; var lastDown = Offset.Zero
    val near = 24.dp.toPx()
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        val c = e.changes.firstOrNull() ?: continue
        when (e.type) {
            PointerEventType.Press -> if (e.buttons.isPrimaryPressed) {
                // A press chains only when it comes within the double-tap timeout of the last
                // release and within 24 dp of the previous press; otherwise counting restarts at
                // 1.
                val chained = c.uptimeMillis - lastUp <= viewConfiguration.doubleTapTimeoutMillis &&
                    (c.position - lastDown).getDistance() <= near
                count = if (chained) count + 1 else 1
                lastDown = c.position
                // This fires only at exactly three, since further chained clicks keep counting
                // past 3 and do not fire again.
                if (count == 3) { e.changes.forEach { it.consume() }; onTriple() }
            } else if (e.buttons.isSecondaryPressed && selected) {
                e.changes.forEach { it.consume() }; onRight(c.position)
            }
            PointerEventType.Release -> lastUp = c.uptimeMillis
            else -> {}
        }
    }
}

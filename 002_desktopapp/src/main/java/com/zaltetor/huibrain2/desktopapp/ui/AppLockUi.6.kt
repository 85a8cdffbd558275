package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun LockSwitch(on: Boolean) {
    // Inner 40×20 after 3dp padding fits the 20dp knob; 13dp corners give a pill.
    Box(
        Modifier
            .width(46.dp)
            .height(26.dp)
            .background(
                if (on) HbColors.brainReady else HbColors.divider,
                RoundedCornerShape(13.dp)
            )
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) { Box(Modifier.size(20.dp).background(Color.White, CircleShape)) }
}

// ---- 开启确认：这是机器，沿用这把锁吗？ ----
@Composable
fun SuggestLockDialog(onEnable: () -> Unit, onNotNow: () -> Unit) {
    HbOverlay(600.dp) {
        SuggestLockDialogBody(onNotNow, onEnable)
    }
}

// ---- 解锁/重置 ----
private fun tryPin(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, lock: DesktopAppLock, onWipe: () -> Unit, pin: MutableState<String>, notice: MutableState<String>, p: String) {
    // Busy is set before launching so input is blocked while a check is pending.
    busy.value = true
    scope.launch {
        // The check runs on Dispatchers.Default so the UI thread stays free; state is updated only
        // after it returns.
        val r = withContext(Dispatchers.Default) { lock.tryUnlock(p) }
        // Busy and the typed PIN are cleared on every outcome, so a failed attempt starts from an
        // empty field.
        busy.value = false; pin.value = ""
        when (r) {
            DesktopAppLock.Check.Ok -> lock.unlock()
            DesktopAppLock.Check.Wipe -> onWipe()
            else -> notice.value = checkMessage(r)
        }
    }
}

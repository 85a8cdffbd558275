package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.delay

@Composable
fun ForgotCard(secrets: DesktopSecretBox, isPhone: Boolean, onVerified: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    var value by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var countdown by remember { mutableIntStateOf(0) }
    var notice by remember { mutableStateOf<String?>(null) }

    // 倒计时：每秒减一，直到归零
    val running = countdown > 0
    // Keyed on running, not countdown, so each tick does not restart the effect; it starts only
    // when countdown leaves zero, and a new value set mid-run is picked up by the loop.
    LaunchedEffect(running) {
        while (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    val needCode = isPhone
    // Phone mode needs exactly six characters after trimming (" 123456 " passes); otherwise any
    // non-empty value counts. Never ready while busy.
    val ready = !busy && (if (needCode) value.trim().length == 6 else value.isNotEmpty())

    HbOverlay(max = 520.dp) {
        forgotCardContent(
            isPhone = isPhone,
            scope = scope,
            secrets = secrets,
            value = value,
            countdown = countdown,
            busy = busy,
            notice = notice,
            onCancel = onCancel,
            onVerified = onVerified,
            ready = ready,
        )
    }

    notice?.let { n ->
        HbNotice(
            text = n,
            onClose = { notice = null },
        )
    }
}

package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Verification-code input with a "send code" button that is disabled while the countdown runs.
@Composable
private fun CodeRow(code: String, onCode: (String) -> Unit, hint: String, countdown: Int, busy: Boolean, onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the field take all width left after the spacer and button.
        LoginField(code, { onCode(it) }, hint, Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        // Clicks need a countdown of exactly zero and no send in progress; the button dims only
        // while the countdown is positive, not while busy.
        Box(
            Modifier.height(50.dp).border(1.dp, hex("#F5A623"), RoundedCornerShape(12.dp)).alpha(if (countdown > 0) 0.5f else 1f).clickable(enabled = countdown == 0 && !busy) { onSend() }.padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A countdown of 42 shows "重新获取（42 秒）".
            HbText(if (countdown > 0) "重新获取（${countdown} 秒）" else "获取验证码", 15.sp, color = hex("#F5A623"))
        }
    }
}

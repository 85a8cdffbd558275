package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.AuthRules

/**
 * Full-screen lock overlay. The background's empty clickable with no indication takes all taps, so
 * nothing beneath it can be reached while locked.
 */
@Composable
fun LockOverlay(lock: DesktopAppLock, secrets: DesktopSecretBox, account: String?, onWipe: () -> Unit, initialForgot: Boolean = false) {
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Seeded from initialForgot only on first composition; later changes to the parameter are
    // ignored.
    val forgot = remember { mutableStateOf(initialForgot) }   // 忘记密码
    val resetting = remember { mutableStateOf(false) }
    // Remembered so the focus effect and the field share one requester across recompositions.
    val requester = remember { FocusRequester() }
    // 键盘焦点只给锁屏本体：忘记卡/设新密码/提示框打开时别抢
    LaunchedEffect(forgot.value, resetting.value, notice.value) { if (!forgot.value && !resetting.value && notice.value == null) runCatching { requester.requestFocus() } }
    // 全屏遮罩：deepNavy 渐变 + 居中呼吸脑模型 + 解锁框
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(hex("#0D1B2A"), hex("#08131F"))))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BreathingBrain(Modifier.size(150.dp))
            HbText("小慧已锁定", fontSize = 22.sp, color = hex("#E8EEF5"), fontWeight = FontWeight.Bold)
            LoginField(
                value = pin.value, onValueChange = { handlePinInput(busy, pin, scope, lock, onWipe, notice, it) },
                placeholder = "请输入 6 位解锁密码", password = true,
                focus = Modifier.focusRequester(requester),
            )
            HbLink("忘记解锁密码？", { forgot.value = true }, color = hex("#7A8BA0"))
        }
    }

    if (forgot.value) {
        // A null account is checked as an empty string.
        val phone = AuthRules.isPhoneAccount(account.orEmpty())
        // On success the card closes and the PIN dialog opens in the same step, so focus is never
        // requested between them.
        ForgotCard(secrets, phone, { forgot.value = false; resetting.value = true }, { forgot.value = false })
    }
    // Cancelling only closes the dialog; the lock stays up.
    if (resetting.value) SetPinDialog(lock, false, "修改解锁密码", onWipe, { finishPinReset(lock, resetting) }, { resetting.value = false })
    // Dismissing sets notice to null, which re-runs the focus effect and returns focus to the PIN
    // field.
    notice.value?.let { HbNotice(it) { notice.value = null } }
}

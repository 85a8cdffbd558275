/*
 * Two Compose dialogs use DesktopAppLock to set or change a six-digit app-lock PIN, or to turn the
 * lock off. Each dialog keeps its field text, a busy flag and an optional notice in remembered
 * state. The primary button starts a coroutine on the composition scope. That coroutine checks the
 * input, calls lock.enable or lock.disable, and turns any thrown failure into text through
 * AppLockRules.describePinFailure. Success calls onDone. On failure, onWipe runs only if
 * AppLockRules.isTemporaryPinFailure accepts the notice; otherwise the dialog stays open and shows
 * the message.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.ui.AppLockRules
import kotlinx.coroutines.launch

/** 设置/更换 口令 — 新口令两次一致且为 6 位数字时才可提交 [mustVerifyOld] 为真时须由旧口令验证一致 */
@Composable
fun SetPinDialog(
    lock: DesktopAppLock,
    mustVerifyOld: Boolean,
    title: String,
    onWipe: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val oldPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Gates the save button. The old PIN is shape-checked only when mustVerifyOld is true, and the
    // confirmation only needs six characters here. Whether confirmation equals the new PIN is
    // checked on submit, so a mismatch produces a message instead of a button that stays silently
    // disabled.
    val ok = !busy.value &&
        (!mustVerifyOld || AppLockRules.pinLooksRight(oldPin.value)) &&
        AppLockRules.pinLooksRight(newPin.value) &&
        confirmPin.value.length == 6

    HbOverlay(widthDp = 480.dp) {
        // While busy, onBack is null so the card offers no back action during a running verify or
        // enable.
        HbCard(heroPadding = true, closeArc = true, onBack = if (busy.value) null else onCancel) {
            HbDialogTitle(text = title)
            HbSpacer(size = 14)
            if (mustVerifyOld) TextInput(
                value = oldPin,
                label = "当前口令",
                maxLength = 6,
                keyboardType = KeyboardType.Number,
                secret = true,
            )
            TextInput(
                value = newPin,
                label = "新口令（ 6 位数字）",
                maxLength = 6,
                keyboardType = KeyboardType.Number,
                secret = true,
            )
            TextInput(
                value = confirmPin,
                label = "再次输入新口令",
                maxLength = 6,
                keyboardType = KeyboardType.Number,
                secret = true,
            )
            HbMessageText(notice.value)
            HbSpacer(size = 10)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbSecondaryButton(text = "取消", onClick = onCancel)
                HbPrimaryButton(
                    text = "保存",
                    enabled = ok,
                    busy = busy.value,
                    busyText = "生成验证…",
                    onClick = {
                        scope.launch {
                            // Busy is set first, so the button shows busyText and ok turns false.
                            // The old notice is cleared so it cannot be mistaken for this
                            // attempt's result.
                            busy.value = true
                            notice.value = null
                            val done = runCatching {
                                // Both early returns leave runCatching with false and leave a
                                // notice behind. That notice is then passed to
                                // isTemporaryPinFailure below, so these messages also decide
                                // whether onWipe runs.
                                if (mustVerifyOld && !lock.verifyPin(oldPin.value)) { notice.value = "当前口令不正确"; return@runCatching false }
                                if (newPin.value != confirmPin.value) { notice.value = "两次输入的新口令不一致"; return@runCatching false }
                                // enable is reached only after both checks pass. Any exception
                                // from verifyPin or enable falls into getOrElse.
                                lock.enable(newPin.value)
                                true
                            }.getOrElse { cause ->
                                notice.value = AppLockRules.describePinFailure(cause)
                                false
                            }
                            // Busy is reset before the callbacks, so a dialog that stays open gets
                            // its button back.
                            busy.value = false
                            // Example: the new PIN is 123456 and the confirmation is 123465. Then
                            // done is false and the notice is the mismatch text, so onWipe runs
                            // only if isTemporaryPinFailure returns true for that text; otherwise
                            // nothing is called.
                            if (done) onDone() else if (AppLockRules.isTemporaryPinFailure(notice.value)) onWipe()
                        }
                    },
                )
            }
        }
    }
    // The same notice also appears as a separate HbNotice. Dismissing it sets the shared state to
    // null, which also clears the HbMessageText inside the card.
    notice.value?.let { HbNotice(text = it) { notice.value = null } }
}

/** 关闭应用锁 — 以当前口令确认，成功后清除口令 */
@Composable
fun DisableLockDialog(
    lock: DesktopAppLock,
    onWipe: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }

    HbOverlay(widthDp = 480.dp) {
        HbCard(heroPadding = true, closeArc = true, onBack = if (busy.value) null else onCancel) {
            HbDialogTitle(text = "关闭应用锁")
            HbSpacer(size = 14)
            TextInput(
                value = pin,
                label = "当前口令（ 6 位数字）",
                maxLength = 6,
                keyboardType = KeyboardType.Number,
                secret = true,
            )
            HbMessageText(notice.value)
            HbSpacer(size = 10)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbSecondaryButton(text = "取消", onClick = onCancel)
                HbPrimaryButton(
                    text = "关闭锁并清除口令",
                    enabled = AppLockRules.pinLooksRight(pin.value) && !busy.value,
                    busy = busy.value,
                    busyText = "处理…",
                    onClick = {
                        scope.launch {
                            busy.value = true
                            notice.value = null
                            val done = runCatching {
                                // The PIN is verified before disable, and disable receives that
                                // same PIN.
                                if (!lock.verifyPin(pin.value)) { notice.value = "当前口令不正确"; return@runCatching false }
                                lock.disable(pin.value)
                                true
                            }.getOrElse { cause ->
                                notice.value = AppLockRules.describePinFailure(cause)
                                false
                            }
                            busy.value = false
                            // Same outcome branching as in SetPinDialog: onDone on success, and
                            // onWipe only for notices that isTemporaryPinFailure accepts.
                            if (done) onDone() else if (AppLockRules.isTemporaryPinFailure(notice.value)) onWipe()
                        }
                    },
                )
            }
        }
    }
    // Clearing this notice also empties the message line inside the card.
    notice.value?.let { HbNotice(text = it) { notice.value = null } }
}

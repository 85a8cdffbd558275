package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 呼吸大脑：alpha 0.55↔1 各 1.8 秒往复。 */
@Composable
fun BreathingBrain(modifier: Modifier) {
    val t = rememberInfiniteTransition()
    // Each leg takes 1800 ms and Reverse plays it back, so one full fade out and in takes 3.6 s.
    val a by t.animateFloat(0.55f, 1f, infiniteRepeatable(tween(1800), RepeatMode.Reverse))
    Image(painter = resourceImage("img_brain_hero.webp"), contentDescription = null,
        modifier = modifier.alpha(a))
}

@Composable
fun OwnerConflictAsk(busy: Boolean, onWipe: () -> Unit, onCancel: () -> Unit) {
    HbOverlay(width = 600.dp) {
        ownerConflictContent(onCancel, busy, onWipe)
    }
}

// ═══════════════════════════════ ③ 服务条款同意 ═══════════════════════════════
private fun consentDoc(doc: MutableState<Pair<String, String>>): Pair<String, String> = doc.value

private fun setConsentDoc(doc: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    doc.value = pair
}

private fun consentLinkClick(
    target: Pair<String, String>,
    doc: MutableState<Pair<String, String>>,
    it: LinkAnnotation,
) {
    setConsentDoc(doc, target)
}

private fun authStep(step: MutableState<Step>): Step = step.value

private fun setAuthStep(step: MutableState<Step>, s: Step) {
    step.value = s
}

private fun authTab(tab: MutableState<Tab>): Tab = tab.value

private fun setAuthTab(tab: MutableState<Tab>, t: Tab) {
    tab.value = t
}

private fun authPhone(phone: MutableState<String>): String = phone.value

private fun setAuthPhone(phone: MutableState<String>, s: String) {
    phone.value = s
}

private fun authEmail(email: MutableState<String>): String = email.value

private fun setAuthEmail(email: MutableState<String>, s: String) {
    email.value = s
}

private fun authPwd(pwd: MutableState<String>): String = pwd.value

private fun setAuthPwd(pwd: MutableState<String>, s: String) {
    pwd.value = s
}

private fun authConfirm(confirm: MutableState<String>): String = confirm.value

private fun setAuthConfirm(confirm: MutableState<String>, s: String) {
    confirm.value = s
}

private fun authCode(code: MutableState<String>): String = code.value

private fun setAuthCode(code: MutableState<String>, s: String) {
    code.value = s
}

private fun authBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setAuthBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z
}

private fun authNotice(notice: MutableState<String>): String = notice.value

private fun setAuthNotice(notice: MutableState<String>, s: String) {
    notice.value = s
}

private fun authCountdown(countdown: MutableIntState): Int = countdown.intValue

private fun setAuthCountdown(countdown: MutableIntState, i: Int) {
    countdown.intValue = i
}

// Switches to another step and clears the password, confirmation and code fields.
private fun authGo(
    step: MutableState<Step>,
    pwd: MutableState<String>,
    confirm: MutableState<String>,
    code: MutableState<String>,
    s: Step,
) {
    // The notice is not cleared here, so a message from the request that caused the switch stays
    // visible.
    setAuthStep(step, s)
    setAuthPwd(pwd, "")
    setAuthConfirm(confirm, "")
    setAuthCode(code, "")
}

// Runs an auth request on the IO dispatcher and reports its outcome through the notice.
private fun authRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    work: suspend () -> AuthResult,
    done: () -> Unit,
) {
    // Busy is raised before the coroutine starts, so it is already set on the same frame as the
    // tap that started the request.
    setAuthBusy(busy, true)
    scope.launch {
        // Only the request itself runs on the IO dispatcher; the state writes after it run back on
        // the scope's own dispatcher.
        val r = withContext(Dispatchers.IO) { work() }
        // Busy is cleared before done() runs, for success and failure alike.
        setAuthBusy(busy, false)
        if (r is AuthResult.Ok) {
            // done() runs only on success, and before the notice is written, so a server message
            // set here is not lost to whatever done() changes.
            done()
            // A blank success message leaves the previous notice in place.
            if (r.message.isNotBlank()) setAuthNotice(notice, r.message)
        } else {
            // On failure the step and typed fields stay as they are, so the user can correct and
            // retry.
            setAuthNotice(notice, AuthApi.userMessage(r))
        }
    }
}

/*
 * Renders the account settings page and its three sub-flows: password change by emailed code,
 * account deletion by password or SMS code, and the app-lock page. The page keeps one string state
 * that names the open sub-dialog. Each dialog owns its own input, busy, notice and countdown
 * states. Every network step goes through runAccount, which sets busy, runs the request on the IO
 * dispatcher and sends the result to a success callback, the session-lost callback or the notice
 * line. Only a successful code send starts the countdown, which a LaunchedEffect inside the dialog
 * then ticks down.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.ui.AuthRules
import com.zaltetor.huibrain2.ui.AuthTexts
import com.zaltetor.huibrain2.ui.SettingsTexts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 账号管理：账号、修改密码（邮箱账号）、注销账号（邮箱凭密码、手机号凭短信验证码）、应用锁。
 * 注销成功交给 onDeleted（清本机资料）；改密后登录不上交给 onSessionLost（回登录页）。
 */
@Composable
fun AccountPage(
    g: AppGraph,
    account: String?,
    appLock: DesktopAppLock,
    onLockWipe: () -> Unit,
    onDeleted: () -> Unit,
    onSessionLost: () -> Unit,
    onClose: () -> Unit,
) {
    // The phone flag drives three choices below: a masked number, hiding the password-change
    // entry, and SMS-code deletion instead of password deletion.
    val phone = AuthRules.isPhoneAccount(account)
    // Holds "password", "delete", "lock" or null; any other value matches no branch of the when
    // below, so nothing opens.
    val open = remember { mutableStateOf<String?>(null) }
    PageFrame(SettingsTexts.LABEL_ENTRY_ACCOUNT, null, onClose, 720.dp) {
        Column {
            Row(Modifier.fillMaxWidth().padding(8.dp, 16.dp), verticalAlignment = Alignment.CenterVertically) {
                HbText(if (phone) SettingsTexts.LABEL_ACCOUNT_PHONE else SettingsTexts.LABEL_ACCOUNT_EMAIL, 18.sp, Modifier.weight(1f))
                // A null account shows as empty text, and only phone accounts are masked.
                HbText(if (phone) AuthRules.maskPhone(account.orEmpty()) else account.orEmpty(), 16.sp, color = HbColors.textSub)
            }
            // Password change is offered only for non-phone accounts, because its flow sends the
            // reset code to the account address.
            if (!phone) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
                EntryRow(null, SettingsTexts.LABEL_ENTRY_CHANGE_PWD) { open.value = "password" }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            EntryRow(null, "应用锁") { open.value = "lock" }
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            EntryRow(null, SettingsTexts.LABEL_ENTRY_DELETE_ACCOUNT) { open.value = "delete" }
        }
    }
    // Clearing the key closes whichever dialog is open; each dialog receives this as its done or
    // cancel callback.
    val close = { open.value = null }
    // The dialogs are composed after PageFrame, so they are drawn above the page.
    when (open.value) {
        "password" -> ChangePasswordDialog(g, account.orEmpty(), close, onSessionLost)
        "delete" -> DeleteAccountDialog(g, phone, onDeleted, close)
        "lock" -> AppLockPage(appLock, onLockWipe, close)
    }
}

/**
 * Password-change dialog: the code line's send action and the submit action share the email, busy,
 * notice and countdown states created here.
 */
@Composable
private fun ChangePasswordDialog(g: AppGraph, account: String, onDone: () -> Unit, onSessionLost: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no key, so a later change of account does not reach this state while the dialog
    // stays open.
    val email = remember { mutableStateOf(account) }
    val code = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }
    // Composed inside the dialog, so the tick loop lives and ends with the dialog.
    Countdown(countdown)
    // Dismissing is ignored while a request runs, because leaving the composition would cancel the
    // scope from rememberCoroutineScope and the request with it.
    HbDialog(onDismiss = { if (!busy.value) onDone() }) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            HbText(AuthTexts.TITLE_CHANGE_PWD, 19.sp, weight = FontWeight.Bold)
            HbText(account, 15.sp, color = HbColors.textSub)
            CodeLine(code, AuthTexts.HINT_CODE, countdown, busy, ChangePasswordSendCodeAction(scope, busy, countdown, email, notice, g))
            HbField(pwd.value, { pwd.value = it }, AuthTexts.HINT_SET_PASSWORD, Modifier.fillMaxWidth(), password = true)
            HbField(confirm.value, { confirm.value = it }, AuthTexts.HINT_CONFIRM, Modifier.fillMaxWidth(), password = true)
            if (notice.value.isNotEmpty()) HbText(notice.value, 14.sp, color = HbColors.error)
            // Confirm needs the trimmed code to be exactly CODE_LENGTH characters and a non-empty
            // password; the match and minimum-length rules are checked only on submit.
            Buttons(
                AuthTexts.TITLE_CHANGE_PWD, !busy.value && code.value.trim().length == AuthRules.CODE_LENGTH && pwd.value.isNotEmpty(), busy, onDone,
                ChangePasswordSubmitAction(scope, email, notice, pwd, confirm, busy, onDone, g, onSessionLost, code),
            )
        }
    }
}

/**
 * Deletion dialog: one text state holds either the SMS code for phone accounts or the login
 * password for others, and the phone flag picks both the input and the submit action.
 */
@Composable
private fun DeleteAccountDialog(g: AppGraph, phone: Boolean, onDeleted: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    val value = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }
    Countdown(countdown)
    HbDialog(onDismiss = { if (!busy.value) onCancel() }) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            HbText(SettingsTexts.LABEL_ENTRY_DELETE_ACCOUNT, 19.sp, weight = FontWeight.Bold)
            BasicText(
                if (phone) AuthTexts.NOTE_DELETE_ACCOUNT_PHONE else AuthTexts.NOTE_DELETE_ACCOUNT,
                style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 25.sp),
            )
            if (phone) CodeLine(value, AuthTexts.HINT_SMS_CODE, countdown, busy, DeleteAccountByCodeSendCodeAction(scope, busy, countdown, g, notice))
            else HbField(value.value, { value.value = it }, AuthTexts.HINT_DELETE_PASSWORD, Modifier.fillMaxWidth(), password = true)
            if (notice.value.isNotEmpty()) HbText(notice.value, 14.sp, color = HbColors.error)
            // Only non-blank input is required here; unlike password change, the SMS code gets no
            // length check before submitting.
            Buttons(
                AuthTexts.BTN_CONFIRM_DELETE, !busy.value && value.value.isNotBlank(), busy, onCancel,
                if (phone) DeleteAccountByCodeSubmitAction(scope, busy, onDeleted, g, value, notice)
                else DeleteAccountSubmitAction(scope, busy, onDeleted, g, value, notice),
            )
        }
    }
}

// 验证码倒计时：每秒减一，直到归零。
@Composable
private fun Countdown(countdown: MutableIntState) {
    // The effect is keyed on whether the count is positive, so it restarts only when the count
    // goes from zero to positive. For example, setting 60 runs the loop sixty times, once per
    // second, until it reaches zero. A new value set while the count is still positive is picked
    // up by the running loop, because the loop reads intValue again on each turn.
    LaunchedEffect(countdown.intValue > 0) { while (countdown.intValue > 0) { delay(1000); countdown.intValue-- } }
}

// 验证码输入 + 获取验证码按钮（请求中或倒计时未完不能点）。
@Composable
private fun CodeLine(code: MutableState<String>, hint: String, countdown: MutableIntState, busy: MutableState<Boolean>, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Non-digits are dropped and the rest is cut to CODE_LENGTH, so pasting "12-34 56" keeps
        // the digits "123456" up to that length.
        HbField(code.value, { code.value = it.filter(Char::isDigit).take(AuthRules.CODE_LENGTH) }, hint, Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        val left = countdown.intValue
        // While counting, the label reads prefix, seconds left, suffix; the button is enabled only
        // when no request is running and the count is zero.
        HbButton(
            if (left > 0) AuthTexts.BTN_RESEND_PREFIX + left + AuthTexts.BTN_RESEND_SUFFIX else AuthTexts.BTN_SEND_CODE,
            onSend, primary = false, enabled = !busy.value && left == 0,
        )
    }
}

@Composable
private fun Buttons(confirm: String, enabled: Boolean, busy: MutableState<Boolean>, onCancel: () -> Unit, onConfirm: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Cancel is disabled while busy, which matches the dismiss guard of both dialogs.
        HbButton(AuthTexts.LINK_CANCEL, onCancel, primary = false, enabled = !busy.value)
        Spacer(Modifier.width(12.dp))
        HbButton(confirm, onConfirm, enabled = enabled)
    }
}

// 跑一次账号请求：busy 期间按钮不可点；成功交给 onOk，会话失效交给 onSessionLost，其余写进 notice。
private fun runAccount(
    scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String>,
    work: suspend () -> AuthResult, onSessionLost: () -> Unit = {}, onOk: suspend (AuthResult.Ok) -> Unit,
) {
    // busy and notice are set before the launch, so the buttons disable and the old message clears
    // in the same frame as the click.
    busy.value = true
    notice.value = ""
    scope.launch {
        // The request runs on the IO dispatcher; the result is handled back in the scope's own
        // context, where UI state can be written.
        val r = withContext(Dispatchers.IO) { work() }
        // busy is cleared before branching, so every outcome re-enables the buttons, even while
        // onOk is still suspended.
        busy.value = false
        when (r) {
            is AuthResult.Ok -> onOk(r)
            // With the default empty onSessionLost, an expired session changes only busy and
            // leaves the notice empty.
            AuthResult.SessionExpired -> onSessionLost()
            else -> notice.value = AuthApi.userMessage(r)
        }
    }
}

/** 改密第一步：把重设验证码发到账号邮箱，成功后倒计时 60 秒。 */
internal fun changePasswordSendCode(
    scope: CoroutineScope, busy: MutableState<Boolean>, countdown: MutableIntState,
    email: MutableState<String>, notice: MutableState<String>, g: AppGraph,
) = runAccount(scope, busy, notice, { passwordForgotRequest(g, email.value) }) { countdown.intValue = AuthRules.RESEND_SECONDS }

/** 改密第二步：两次一致、够长才提交；重设成功后用新密码重新登录，登录不上就回登录页。 */
internal fun changePasswordSubmit(
    scope: CoroutineScope, email: MutableState<String>, notice: MutableState<String>,
    pwd: MutableState<String>, confirm: MutableState<String>, busy: MutableState<Boolean>,
    onDone: () -> Unit, g: AppGraph, onSessionLost: () -> Unit, code: MutableState<String>,
) {
    // Both checks return before runAccount, so a failed check only sets the notice and sends no
    // request; a mismatch is reported before a short password.
    if (pwd.value != confirm.value) { notice.value = AuthTexts.MSG_PASSWORD_MISMATCH; return }
    if (pwd.value.length < AuthRules.MIN_PASSWORD) { notice.value = AuthTexts.HINT_SET_PASSWORD; return }
    // After a successful reset the callback logs in again with the new password on the IO
    // dispatcher; an Ok closes the dialog through onDone, and any other result calls onSessionLost
    // instead of showing a notice.
    runAccount(scope, busy, notice, { passwordResetRequest(g, email.value, code, pwd) }, onSessionLost) {
        val again = withContext(Dispatchers.IO) { loginRequest(g, email.value, pwd) }
        if (again is AuthResult.Ok) onDone() else onSessionLost()
    }
}

/** 凭登录密码注销。 */
internal fun deleteAccountSubmit(
    scope: CoroutineScope, busy: MutableState<Boolean>, onDeleted: () -> Unit, g: AppGraph,
    pwd: MutableState<String>, notice: MutableState<String>,
) = runAccount(scope, busy, notice, { deleteAccountRequest(g, pwd) }) { onDeleted() }

/** 手机号账号注销：先发短信验证码。 */
internal fun deleteAccountByCodeSendCode(
    scope: CoroutineScope, busy: MutableState<Boolean>, countdown: MutableIntState, g: AppGraph,
    notice: MutableState<String>,
) = runAccount(scope, busy, notice, { sendDeleteCode(g) }) { countdown.intValue = AuthRules.RESEND_SECONDS }

/** 手机号账号注销：凭验证码提交。 */
internal fun deleteAccountByCodeSubmit(
    scope: CoroutineScope, busy: MutableState<Boolean>, onDeleted: () -> Unit, g: AppGraph,
    code: MutableState<String>, notice: MutableState<String>,
) = runAccount(scope, busy, notice, { submitDeleteAccountByCode(g, code) }) { onDeleted() }

package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.AuthRules
import kotlinx.coroutines.CoroutineScope

/** 提交当前页：登录 / 注册验证 / 重置密码。手机号、邮箱和两次密码
 *  是否一致在这里校验。 */
private fun submit(
    phoneTab: Boolean,
    phoneState: MutableState<String>,
    noticeState: MutableState<String>,
    secrets: DesktopSecretBox,
    codeState: MutableState<String>,
    onLoggedIn: () -> Unit,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    emailState: MutableState<String>,
    stepState: MutableState<Step>,
    pwdState: MutableState<String>,
    confirmState: MutableState<String>,
) {
    if (phoneTab) {
        val phone = AuthRules.normPhone(readPhone(phoneState))
            ?: return showNotice(noticeState, "请输入正确的手机号。")
        runAuth(scope, busyState, noticeState, {
            AuthApi.smsLogin(secrets, phone, readCode(codeState).trim())
        }, onLoggedIn)
        // The phone tab ends here, so the email and step checks never apply to SMS login.
        return
    }
    val email = readEmail(emailState).trim()
    if (!AuthRules.emailLooksRight(email)) {
        showNotice(noticeState, "请输入正确的邮箱地址。")
        return
    }
    when (readStep(stepState)) {
        Step.LOGIN -> runAuth(scope, busyState, noticeState, {
            AuthApi.login(secrets, email, readPassword(pwdState))
        }, onLoggedIn)
        Step.REGISTER -> {
            // A mismatch is caught here, before any request is made. Passwords are compared as
            // typed, without trimming.
            if (readPassword(pwdState) != readConfirm(confirmState)) {
                showNotice(noticeState, "两次输入的密码不一样。")
                return
            }
            // On success this moves to Step.LOGIN instead of calling onLoggedIn, so the user signs
            // in afterwards.
            runAuth(scope, busyState, noticeState, {
                AuthApi.verify(secrets, email, readCode(codeState).trim(), readPassword(pwdState))
            }) { goToStep(stepState, pwdState, confirmState, codeState, Step.LOGIN) }
        }
        Step.FORGOT -> {
            if (readPassword(pwdState) != readConfirm(confirmState)) {
                showNotice(noticeState, "两次输入的密码不一样。")
                return
            }
            runAuth(scope, busyState, noticeState, {
                AuthApi.passwordReset(secrets, email, readCode(codeState).trim(), readPassword(pwdState))
            }) { goToStep(stepState, pwdState, confirmState, codeState, Step.LOGIN) }
        }
    }
}

/** 发验证码（注册 / 重置密码 / 短信登录发码）。忙碌中或倒计时未结束
 *  时不发；发送成功后倒计时 60 秒。 */
private fun sendCode(
    phoneTab: Boolean,
    busyState: MutableState<Boolean>,
    countdownState: MutableIntState,
    phoneState: MutableState<String>,
    noticeState: MutableState<String>,
    secrets: DesktopSecretBox,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    stepState: MutableState<Step>,
) {
    // Returns before any check or request, so repeated clicks while a request runs or the
    // countdown is above zero send nothing and show no notice.
    if (isBusy(busyState) || countdownValue(countdownState) > 0) return
    if (phoneTab) {
        val phone = AuthRules.normPhone(readPhone(phoneState))
            ?: return showNotice(noticeState, "请输入正确的手机号。")
        runAuth(scope, busyState, noticeState, { AuthApi.smsSend(secrets, phone) }) {
            // The 60-second countdown starts only when sending succeeds, so a failed send can be
            // retried at once.
            setCountdown(countdownState, 60)
        }
        return
    }
    val email = readEmail(emailState).trim()
    if (!AuthRules.emailLooksRight(email)) {
        showNotice(noticeState, "请输入正确的邮箱地址。")
        return
    }
    // The step is read once, before the request starts. Any step other than REGISTER, including
    // LOGIN, asks for a password-reset code.
    val isReg = readStep(stepState) == Step.REGISTER
    runAuth(scope, busyState, noticeState, {
        if (isReg) {
            AuthApi.register(secrets, email)
        } else {
            AuthApi.passwordForgot(secrets, email)
        }
    }) { setCountdown(countdownState, 60) }
}

// 切换标签时清空已输入的验证码。
private fun onTabSelected(tabState: MutableState<Tab>, codeState: MutableState<String>, tab: Tab) {
    setTab(tabState, tab)
    writeCode(codeState, "")
}
// 只保留数字、'+'、空格和 '-'，最多 20 个字符。
private fun filterPhoneInput(phoneState: MutableState<String>, v: String) {
    // Filtering happens before truncating, so pasted text keeps its first 20 allowed characters.
    // normPhone still validates the number on submit.
    writePhone(phoneState, v.filter { it.isDigit() || it == '+' || it == ' ' || it == '-' }.take(20))
}

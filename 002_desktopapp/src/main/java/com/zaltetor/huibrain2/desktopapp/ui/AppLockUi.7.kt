package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val forgotCardLambda46: (countdown: androidx.compose.runtime.MutableIntState) -> Int = { countdown: androidx.compose.runtime.MutableIntState ->
    countdown.intValue
}
private val forgotCardLambda47: (countdown: androidx.compose.runtime.MutableIntState, i: Int) -> Unit = { countdown: androidx.compose.runtime.MutableIntState, i: Int ->
    countdown.intValue = i
    Unit
}
private val forgotCardLambda49: (notice: androidx.compose.runtime.MutableState<String>) -> String = { notice: androidx.compose.runtime.MutableState<String> ->
    notice.value
}
private val forgotCardLambda50: (notice: androidx.compose.runtime.MutableState<String>, s: String) -> Unit = { notice: androidx.compose.runtime.MutableState<String>, s: String ->
    notice.value = s
    Unit
}

/** 获取验证码：请求成功后开始 60s 倒计时，请求中或倒计时未结束时再点无效。 */
private fun forgotCardSendCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    secrets: DesktopSecretBox,
    notice: MutableState<String>
) {
    // Returns early while a request is in flight or the countdown is above zero, so repeated
    // clicks send only one request per 60-second window.
    if (forgotCardLambda43(busy) || forgotCardLambda46(countdown) > 0) {
        return
    }
    // Busy is set before launching, so a second click in the same frame already hits the guard.
    forgotCardLambda44(busy, true)
    scope.launch {
        val r = withContext(Dispatchers.IO) { requestCode(secrets) }
        // Busy is cleared for every result, so a failed request re-enables the button at once.
        forgotCardLambda44(busy, false)
        when (r) {
            is AuthResult.Ok -> {
                // The countdown starts only on success; after a failure the user can retry
                // immediately.
                forgotCardLambda47(countdown, 60)
                if (r.message.isNotBlank()) {
                    forgotCardLambda50(notice, r.message)
                }
            }
            AuthResult.SessionExpired -> {
                // 会话过期时不显示提示
            }
            else -> {
                forgotCardLambda50(notice, AuthApi.userMessage(r))
            }
        }
    }
}

/** 提交核对：核对通过后调用 onVerified，否则显示错误提示。 */
private fun forgotCardSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onVerified: () -> Unit,
    isPhone: Boolean,
    secrets: DesktopSecretBox,
    value: MutableState<String>,
    notice: MutableState<String>
) {
    forgotCardLambda44(busy, true)
    scope.launch {
        // Runs on the IO dispatcher; the state updates below run back in the scope's context.
        val r = withContext(Dispatchers.IO) { verifyCode(isPhone, secrets, value) }
        forgotCardLambda44(busy, false)
        when (r) {
            is AuthResult.Ok -> {
                onVerified()
            }
            AuthResult.SessionExpired -> {
                // 会话过期时不显示提示
            }
            else -> {
                forgotCardLambda50(notice, AuthApi.userMessage(r))
            }
        }
    }
}

// 验证码输入：只保留数字，最多 6 位
private fun forgotCardOnCodeChange(value: MutableState<String>, it: String) {
    // Filters before truncating, so "12a3456789" becomes "123456".
    forgotCardLambda41(value, it.filter { c: Char ->
        c.isDigit()
    }.take(6))
}

private fun forgotCardOnValueChange(value: MutableState<String>, it: String) {
    forgotCardLambda41(value, it)
}

package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.CoroutineScope

// Body of the forgot-password card: the heading, the hint text, the code or password
// field and the action buttons, which differ between phone and non-phone accounts.
@Composable
private fun ForgotCardContent(
  isPhone: Boolean,
  scope: CoroutineScope,
  secrets: DesktopSecretBox,
  valueState: MutableState<String>,
  countdownState: MutableIntState,
  busyState: MutableState<Boolean>,
  noticeState: MutableState<String?>,
  onCancel: () -> Unit,
  onVerified: () -> Unit,
  ready: Boolean,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    HbText(
      text = "忘记解锁密码？",
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold,
    )
    BasicText(
      text = if (isPhone) {
        "验证码将发送到您账号的手机号，验证通过后重设解锁密码。"
      } else {
        "请输入您的账号登录密码，验证通过后重设解锁密码。"
      },
      style = TextStyle(
        color = HbColors.text,
        fontSize = 16.sp,
        lineHeight = 25.sp,
      ),
    )
    if (isPhone) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        HbField(
          value = forgotCardValue(valueState),
          onValueChange = remember { { next: String -> onCodeChanged(valueState, next) } },
          placeholder = "短信验证码",
          modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        // Enabled only when idle and the countdown is at zero, so a new code can't be requested
        // while one is pending. With 42 seconds left the label reads "重新获取（42 秒）".
        HbButton(
          text = if (forgotCountdown(countdownState) > 0) {
            "重新获取（${forgotCountdown(countdownState)} 秒）"
          } else {
            "获取验证码"
          },
          onClick = remember(scope, secrets) {
            // Rebuilt only when scope or secrets change. The state holders themselves are passed,
            // not their current values, so they are not keys.
            sendCodeAction(scope, busyState, countdownState, secrets, noticeState)
          },
          primary = false,
          enabled = !isForgotBusy(busyState) && forgotCountdown(countdownState) == 0,
        )
      }
    } else {
      HbField(
        value = forgotCardValue(valueState),
        onValueChange = remember { { next: String -> onPasswordChanged(valueState, next) } },
        placeholder = "登录密码",
        secret = true,
        modifier = Modifier.fillMaxWidth(),
      )
    }
    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
      // Disabled while a request is in flight.
      HbButton(
        text = "取消",
        onClick = onCancel,
        primary = false,
        enabled = !isForgotBusy(busyState),
      )
      Spacer(Modifier.width(12.dp))
      HbButton(
        text = "下一步",
        onClick = remember(
          scope,
          isPhone,
          secrets,
          onVerified,
        ) {
          // Keyed on isPhone so that switching account type rebuilds the action with the matching
          // verification path.
          nextStepAction(scope, busyState, onVerified, isPhone, secrets, valueState, noticeState)
        },
        enabled = ready,
      )
    }
  }
}

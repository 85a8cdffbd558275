package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.ui.AppLockRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 关闭应用锁对话框 —— 输入 PIN 校验通过后关闭 */
@Composable
fun DisableLockDialog(lock: DesktopAppLock, onWipe: () -> Unit, onDone: () -> Unit, onCancel: () -> Unit) {
  // State is kept here and passed down, so it survives recomposition of the dialog content.
  val pin = remember { mutableStateOf("") }
  val notice = remember { mutableStateOf("") }
  val busy = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  Dialog(onDismissRequest = onCancel) {
    DisableLockDialogContent(
      pin = pin,
      onCancel = onCancel,
      scope = scope,
      lock = lock,
      onDone = onDone,
      onWipeRequest = onWipe,
      busy = busy,
      notice = notice,
    )
  }
}

@Composable
private fun DisableLockDialogContent(
  pin: MutableState<String>,
  onDone: () -> Unit,
  onCancel: () -> Unit,
  scope: CoroutineScope,
  lock: DesktopAppLock,
  busy: MutableState<Boolean>,
  notice: MutableState<String>,
  onWipeRequest: () -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    HbText("关闭应用锁", fontSize = 19.sp, fontWeight = FontWeight.Bold)
    HbField(
      value = pin.value,
      onValueChange = { pin.value = digits6(it) },
      placeholder = "请输入 6 位解锁密码",
      modifier = Modifier.fillMaxWidth(),
      masked = true,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      HbButton("取消", onCancel, enabled = !busy.value)
      Spacer(Modifier.width(12.dp))
      // Submitting needs an idle dialog and a PIN that passes AppLockRules.pinLooksRight.
      val canSubmit = !busy.value && AppLockRules.pinLooksRight(pin.value)
      HbButton("关闭应用锁", {
        // Set before launching so both buttons disable at once, which blocks a second verification
        // while one is still running.
        busy.value = true
        scope.launch {
          // PIN verification runs off the UI thread
          val result = withContext(Dispatchers.Default) { lock.verifyPin(pin.value) }
          busy.value = false
          // The entered PIN is cleared after every check, whatever the result, so a retry starts
          // from an empty field.
          pin.value = ""
          when (result) {
            // The lock is disabled only on Ok, and before onDone is called.
            DesktopAppLock.Check.Ok -> { lock.disable(); onDone() }
            // On Wipe the dialog only hands off to the caller and shows no notice.
            DesktopAppLock.Check.Wipe -> onWipeRequest()
            else -> notice.value = checkMessage(result)
          }
        }
      }, enabled = canSubmit)
    }
  }
}

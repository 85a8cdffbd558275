package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import kotlinx.coroutines.launch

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
    var old by remember { mutableStateOf("") }
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    // Submit is enabled only for a 6-character new PIN typed identically twice, plus a 6-character
    // old PIN when one must be verified; busy blocks a second submit while one runs.
    val ok = !busy && p1.length == 6 && p1 == p2 && (!mustVerifyOld || old.length == 6)

    // Verifies the old PIN when required, then stores the new one.
    fun submit() {
        busy = true
        notice = ""
        scope.launch {
            try {
                if (mustVerifyOld && !lock.verifyPin(old)) {
                    // A failed check can leave the lock wiped; in that case onWipe takes over
                    // instead of showing the wrong-PIN notice, and setPin is never reached.
                    if (lock.isWiped()) onWipe() else notice = "解锁密码不正确"
                    return@launch
                }
                lock.setPin(p1)
                onDone()
            } catch (e: Throwable) {
                // A failure without a message leaves the notice empty.
                notice = e.message.orEmpty()
            } finally {
                // Runs after the early return and after exceptions too, so the buttons always
                // re-enable.
                busy = false
            }
        }
    }

    HbDialog(onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            HbText(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (mustVerifyOld) {
                HbField(old, { old = it }, "请输入 6 位解锁密码", Modifier.fillMaxWidth(), password = true)
            }
            HbField(p1, { p1 = it }, "设置 6 位解锁密码", Modifier.fillMaxWidth(), password = true)
            HbField(p2, { p2 = it }, "再输一遍", Modifier.fillMaxWidth(), password = true)
            HbText("请不要与手机锁屏密码或电脑开机密码相同。", fontSize = 14.sp, color = HbColors.textSub)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbButton("取消", onClick = onCancel, compact = false, enabled = !busy)
                Spacer(Modifier.width(12.dp))
                HbButton(title, ::submit, enabled = ok)
            }
        }
    }
}

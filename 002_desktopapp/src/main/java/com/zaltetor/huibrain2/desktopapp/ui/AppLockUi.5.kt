package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock

/**
 * Each action opens its own dialog through a local flag. Both onDone and onCancel clear that flag,
 * so the dialog leaves the composition either way.
 */
@Composable
fun AppLockPage(lock: DesktopAppLock, onWipe: () -> Unit, onClose: () -> Unit) {
    var setting by remember { mutableStateOf(false) }    // 开启应用锁：首次设置密码
    var changing by remember { mutableStateOf(false) }   // 修改密码
    var disabling by remember { mutableStateOf(false) }  // 关闭应用锁
    // lock.enabled 是 MutableState，读取即 Compose 可观察，启停后开关即时联动
    val on by lock.enabled

    PageFrame("应用锁", null, onClose, 720.dp) {
        AppLockContent(
            on = on,
            onSet = { setting = true },
            onChange = { changing = true },
            onDisable = { disabling = true },
        )
    }

    if (setting) {
        SetPinDialog(
            lock = lock, mustExisting = false, title = "开启应用锁", onWipe = onWipe,
            onDone = { setting = false }, onCancel = { setting = false },
        )
    }
    if (changing) {
        // This is the same dialog as first-time setup, differing only in mustExisting = true and
        // the title.
        SetPinDialog(
            lock = lock, mustExisting = true, title = "修改解锁密码", onWipe = onWipe,
            onDone = { changing = false }, onCancel = { changing = false },
        )
    }
    if (disabling) {
        DisableLockDialog(
            lock = lock, onWipe = onWipe,
            onDone = { disabling = false }, onCancel = { disabling = false },
        )
    }
}

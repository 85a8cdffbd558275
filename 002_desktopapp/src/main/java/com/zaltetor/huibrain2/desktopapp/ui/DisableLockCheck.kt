package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock

/** 关闭：校验当前 PIN（码）。 */
internal suspend fun disableLockCheck(lock: DesktopAppLock, pin: MutableState<String>): DesktopAppLock.Check = lock.check(com.zaltetor.huibrain2.desktopapp.ui.disableLockDialogPin(pin))

package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import kotlinx.coroutines.CoroutineScope

/** 关闭：提交 PIN 校验。 */
internal fun disableLockSubmitAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, lock: DesktopAppLock,
    onDone: () -> Unit, onWipe: () -> Unit,
    pin: MutableState<String>, notice: MutableState<String?>,
) = { com.zaltetor.huibrain2.desktopapp.ui.disableLockDialogSubmit(scope, busy, lock, onDone, onWipe, pin, notice) }

package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import kotlinx.coroutines.CoroutineScope

/** 提交设置 PIN。 */
internal fun setPinDialogSubmitAction(
    scope: CoroutineScope, p1: MutableState<String>, notice: MutableState<String>, p2: MutableState<String>,
    busy: MutableState<Boolean>, mustVerifyOld: Boolean, onWipe: () -> Unit,
    onDone: () -> Unit, lock: DesktopAppLock, old: MutableState<String>,
) = { com.zaltetor.huibrain2.desktopapp.ui.setPinDialogSubmit(scope, p1, notice, p2, busy, mustVerifyOld, onWipe, onDone, lock, old) }

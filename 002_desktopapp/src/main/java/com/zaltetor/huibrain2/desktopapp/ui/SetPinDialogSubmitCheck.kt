/*
 * Checks the old PIN typed in the dialog against the app lock and returns the lock's result.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock

internal suspend fun setPinDialogSubmitCheck(
    lock: DesktopAppLock,
    old: MutableState<String>,
): DesktopAppLock.Check =
    lock.check(old.value)

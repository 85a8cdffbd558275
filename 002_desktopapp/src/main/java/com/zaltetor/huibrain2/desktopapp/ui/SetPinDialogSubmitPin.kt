/*
 * Sets a new app-lock PIN taken from the dialog's first field.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock

/**
 * Reads p1 through setPinDialogPin, then returns whatever lock.setPin gives back.
 */
internal suspend fun setPinDialogSubmitPin(lock: DesktopAppLock, p1: MutableState<String>) = lock.setPin(com.zaltetor.huibrain2.desktopapp.ui.setPinDialogPin(p1))

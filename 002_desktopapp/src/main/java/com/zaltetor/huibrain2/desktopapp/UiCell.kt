/*
 * Pairs a Compose MutableState with a DesktopUi cell, whose callback copies each delivered value
 * into state for Compose to observe.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zaltetor.huibrain2.core.platform.QueuedStateCell
import com.zaltetor.huibrain2.desktop.DesktopUi

/** 把 [QueuedStateCell] 的值写回 [state]，供 Compose 观察。 */
class UiCell<T>(initial: T) {
    val state: MutableState<T> = mutableStateOf(initial)
    val cell = DesktopUi.cell(initial) { state.value = it }
}

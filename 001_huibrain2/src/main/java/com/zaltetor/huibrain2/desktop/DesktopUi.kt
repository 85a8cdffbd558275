/*
 * Gives desktop code a coroutine scope and a factory for QueuedStateCell values tied to
 * SwingUiThread. engineScope builds a fresh SupervisorJob scope on each call, so one failing child
 * does not cancel its siblings.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.core.platform.QueuedStateCell
import com.zaltetor.huibrain2.core.platform.SwingUiThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 桌面端 UI 胶水：一个长命运行域 + [QueuedStateCell]。
 */
object DesktopUi {
    /** 进程级长命运行域。 */
    fun engineScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun <T> cell(initial: T?, onChange: (T) -> Unit = {}) = QueuedStateCell(initial, SwingUiThread, onChange)
}

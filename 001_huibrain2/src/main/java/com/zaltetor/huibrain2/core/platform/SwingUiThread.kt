/*
 * Maps UiThread to Swing: the event dispatch thread counts as current, and enqueue posts tasks
 * through invokeLater.
 */
package com.zaltetor.huibrain2.core.platform

import javax.swing.SwingUtilities

/** AWT EDT = 界面线程。 */
object SwingUiThread : UiThread {
    override fun isCurrent(): Boolean = SwingUtilities.isEventDispatchThread()
    override fun enqueue(task: Runnable) {
        SwingUtilities.invokeLater(task)
    }
}

/*
 * Wraps a Compose Clipboard so that an IllegalStateException from a read or write is retried
 * instead of thrown, and other exceptions still propagate. SafeClipboardScope reads the current
 * LocalClipboard and LocalClipboardManager and remembers one wrapper per underlying instance. It
 * then provides those wrappers to everything composed inside content.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import com.zaltetor.huibrain2.core.log.FileLogger
import kotlinx.coroutines.delay

/**
 * 剪贴板被占着时不把异常抛出去，只静一小会儿再试，最多五次；
 * 一直不成就记一笔日志作罢。
 */
class SafeClipboard(private val inner: Clipboard) : Clipboard {
    override suspend fun getClipEntry(): ClipEntry? {
        // Up to TRIES attempts, with GAP_MS sleeps only between them, so a call that fails every
        // time waits 4 × 60 = 240 ms before logging.
        repeat(TRIES) { attempt ->
            try {
                return inner.getClipEntry()
            } catch (_: IllegalStateException) {
                // 剪贴板被占着时报的是 IllegalStateException。静一小会儿再试。
                if (attempt < TRIES - 1) delay(GAP_MS)
            }
        }
        FileLogger.w(TAG, "剪贴板一直被占着，这一下没读成")
        return null
    }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        repeat(TRIES) { attempt ->
            try {
                inner.setClipEntry(clipEntry)
                // This non-local return exits setClipEntry after the first successful write;
                // without it the loop would write the same entry five times.
                return
            } catch (_: IllegalStateException) {
                if (attempt < TRIES - 1) delay(GAP_MS)
            }
        }
        // The failure is only logged, and the caller gets no signal that the copy did not happen.
        FileLogger.w(TAG, "剪贴板一直被占着，这一下没复制成")
    }

    override val nativeClipboard: Any get() = inner.nativeClipboard
}

/*
 * 剪贴板被别的进程占着时，读写会抛 IllegalStateException。
 *
 * 所以在最顶上裹一层：往下的人问 LocalClipboard / LocalClipboardManager，拿到的就
 * 不是 Compose 的真货，是这里套一层壳。壳里碰到占用就隔一小会儿重试几次，
 * 一直占着就记一条日志，放弃这一下，不把异常往上扔。
 */
private const val TAG = "SafeClipboard"
private const val TRIES = 5
private const val GAP_MS = 60L

/**
 * 把 LocalClipboard / LocalClipboardManager 换成重试版。
 */
@Composable
fun SafeClipboardScope(content: @Composable () -> Unit) {
    val clipboard = LocalClipboard.current
    val clipboardManager = LocalClipboardManager.current
    // 真源没换就重用同一个壳，不必一次一包。
    val safeCb = remember(clipboard) { SafeClipboard(clipboard) }
    val safeCm = remember(clipboardManager) { SafeClipboardManager(clipboardManager) }
    CompositionLocalProvider(
        LocalClipboard provides safeCb,
        LocalClipboardManager provides safeCm,
        content = content,
    )
}

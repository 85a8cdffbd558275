package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import com.zaltetor.huibrain2.core.log.FileLogger

import kotlinx.coroutines.delay

/**
 * 剪贴板被占着时不把异常抛出去，只静一小会儿再试，最多五次；
 * 一直不成就记一笔日志作罢。
 */
class SafeClipboard(private val inner: Clipboard) : Clipboard {
    override suspend fun getClipEntry(): ClipEntry? {
        // Five tries with four 60 ms waits, so about 240 ms of waiting before giving up.
        repeat(5) { attempt ->
            try {
                return inner.getClipEntry()
            } catch (_: IllegalStateException) {
                // 剪贴板被占着时报的是 IllegalStateException。静一小会儿再试。
                if (attempt < 4) delay(60)
            }
        }
        // Reached only if all five tries threw IllegalStateException; other exceptions still
        // propagate.
        FileLogger.w("SafeClipboard", "剪贴板一直被占着，这一下没读成")
        return null
    }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        repeat(5) { attempt ->
            try {
                inner.setClipEntry(clipEntry)
                return
            } catch (_: IllegalStateException) {
                // No wait after the fifth try; it falls straight through to the log.
                if (attempt < 4) delay(60)
            }
        }
        FileLogger.w("SafeClipboard", "剪贴板一直被占着，这一下没复制成")
    }

    override val nativeClipboard: Any get() = inner.nativeClipboard
}

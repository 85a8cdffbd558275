/*
 * Wraps a Compose ClipboardManager so that every read and write is retried when the clipboard
 * throws IllegalStateException, which is treated as the clipboard being busy. All overridden
 * operations except nativeClipboard go through tries. After five failures, tries logs a warning
 * and returns a neutral fallback instead of throwing.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.zaltetor.huibrain2.core.log.FileLogger

class SafeClipboardManager(private val inner: ClipboardManager) : ClipboardManager {

    // 最多试 5 次，两次之间隔 60 毫秒；一直被占着就记日志并返回 fallback。
    private fun <T> tries(what: String, fallback: T, block: () -> T): T {
        repeat(5) { attempt ->
            try {
                return block()
            } catch (e: IllegalStateException) {
                // There is no sleep after the fifth attempt, so the worst case is four 60 ms
                // waits, about 240 ms, before falling back.
                if (attempt < 4) Thread.sleep(60L)
            }
        }
        FileLogger.w("SafeClipboard", "剪贴板一直被占着，这一下没$what")
        return fallback
    }

    override fun getText(): AnnotatedString? = tries("读成", null) { inner.getText() }

    override fun setText(annotatedString: AnnotatedString) {
        tries("复制成", Unit) { inner.setText(annotatedString) }
    }

    override fun hasText(): Boolean = tries("读成", false) { inner.hasText() }

    override fun getClip(): ClipEntry? = tries("读成", null) { inner.getClip() }

    override fun setClip(clipEntry: ClipEntry?) {
        tries("复制成", Unit) { inner.setClip(clipEntry) }
    }

    override val nativeClipboard get() = inner.nativeClipboard
}

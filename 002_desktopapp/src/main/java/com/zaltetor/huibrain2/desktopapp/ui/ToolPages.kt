/*
 * Provides desktop tool screens: a system log page that shows the log size and offers export or
 * clearing, a reusable cancel/confirm dialog, and a logout confirmation. LogPage keeps the open
 * dialog in one nullable string state, where "export" or "clear" picks an Ask dialog and null
 * shows none. Export first takes a destination, then on the IO dispatcher snapshots the log into a
 * share folder, copies it out and deletes the snapshot. LogoutAsk blocks repeat taps with a busy
 * flag, tries a server logout, then clears local tokens before calling onLoggedOut.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktop.DesktopLog
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.ui.SettingsTexts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 系统日志工具页 */
@Composable
fun LogPage(g: AppGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var asking by remember { mutableStateOf<String?>(null) }
    // Computed once when the page first composes; a missing writer or file counts as 0 bytes.
    val size = remember { SettingsTexts.logSize(DesktopLog.writer?.file?.length() ?: 0L) }
    PageFrame("系统日志", null, onClose) {
        Column {
            Row(Modifier.fillMaxWidth().padding(8.dp, 16.dp), verticalAlignment = Alignment.CenterVertically) {
                HbText("当前大小", fontSize = 18.sp, modifier = Modifier.weight(1f))
                HbText(size, fontSize = 16.sp, color = HbColors.textSub)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            EntryRow(null, "导出") { asking = "export" }
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            EntryRow(null, "清空") { asking = "clear" }
        }
    }
    // Each confirm handler resets asking to null first, so the dialog closes before any work
    // starts.
    when (asking) {
        "export" -> Ask("日志里可能包含您的对话内容，请只发给可信的人。", "导出", { asking = null }) {
            asking = null
            val src = DesktopLog.writer
            // A null destination ends the handler here, so no background work is launched.
            val dst = DesktopFiles.saveAs("huibrain2_debug_log.txt") ?: return@Ask
            scope.launch {
                val ok = withContext(Dispatchers.IO) {
                    val snap = src?.snapshotTo(File(g.paths.filesDir, "share"))
                    // The result is false when there is no writer or no snapshot; the snapshot is
                    // deleted after the copy whether or not the copy succeeded.
                    if (snap != null) DesktopFiles.copyTo(snap, dst).also { snap.delete() } else false
                }
                // The notice is only posted when the export fails; success shows nothing.
                if (!ok) g.userNotice.cell.set("对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！")
            }
        }
        "clear" -> Ask("清空后无法恢复，确定清空吗？", "清空", { asking = null }) {
            asking = null
            DesktopLog.writer?.clear()
            // The page closes straight after clearing.
            onClose()
        }
    }
}

/** 自定义询问弹窗：取消 / 确认 */
@Composable
fun Ask(message: String, confirmText: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    HbOverlay(onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            BasicText(message, style = TextStyle(color = HbColors.text, fontSize = 17.sp, lineHeight = 26.sp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                HbButton("取消", onCancel, primary = false)
                Spacer(Modifier.width(12.dp))
                HbButton(confirmText, onConfirm)
            }
        }
    }
}

/** 退出登录确认：调 logout → 清本地鉴权 token */
@Composable
fun LogoutAsk(g: AppGraph, onCancel: () -> Unit, onLoggedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Cancelling is ignored while the logout is in progress.
    Ask("退出后需要重新登录，确定要退出吗？", "退出", onCancel = { if (!busy) onCancel() }) {
        if (busy) return@Ask
        busy = true
        scope.launch {
            // runCatching swallows any exception from the server call, so the local tokens below
            // are still cleared.
            withContext(Dispatchers.IO) { runCatching { AuthApi.logout(g.secrets) } } // 服务端吊销（失败不影响本地退出）
            g.secrets.clearAuthTokens()
            // Runs only after the tokens are cleared, back on the scope's dispatcher.
            onLoggedOut()
        }
    }
}

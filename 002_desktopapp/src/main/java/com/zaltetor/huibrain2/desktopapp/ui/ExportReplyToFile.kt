/*
 * Exports a message's reply to a PDF and copies it to the chosen file on the IO dispatcher,
 * posting a user notice if the export or the copy fails.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.data.Message
import com.zaltetor.huibrain2.desktopapp.AppGraph
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导出回答：失败给明示、成功拷到选的路径。 */
internal suspend fun exportReplyToFile(g: AppGraph, m: Message, dst: File) {
    val pdf = g.exportReply(m)
    if (pdf == null) { g.userNotice.cell.set("对不起！这份材料没能导出成功，请稍后再试。"); return }
    val ok = withContext(Dispatchers.IO) { copyPdfFile(pdf, dst) }
    if (!ok) g.userNotice.cell.set("对不起！这份文件没能保存成功，请稍后再试。")
}

/*
 * Keeps one pending order number in a two-line file under the desktop root, the number then its
 * write time in milliseconds; a read more than two hours later deletes the file and returns null.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktop.DesktopPaths
import java.io.File

/** 待支付订单 [PayPending]：在本地文件中记录订单号及写入时间。 */
object PayPending {
    fun fileOf(paths: DesktopPaths) = File(paths.root, "pay_pending.txt")
    /** [read] 读取待支付订单号；超过两小时或出错时返回 null。 */
    fun read(paths: DesktopPaths): String? = runCatching {
        val lines = fileOf(paths).readLines()
        val no = lines[0]
        val at = lines[1].toLong()
        // The limit is 2 × 3,600,000 ms = 7,200,000 ms.
        if (System.currentTimeMillis() - at > 2 * 3600_000L) { fileOf(paths).delete(); null }
        else no.ifBlank { null }
    }.getOrNull()
    /** [write] 写入订单号；传 null 时删除记录。 */
    fun write(paths: DesktopPaths, no: String?) {
        runCatching {
            if (no == null) fileOf(paths).delete() else fileOf(paths).writeText(no + "\n" + System.currentTimeMillis())
        }
    }
}

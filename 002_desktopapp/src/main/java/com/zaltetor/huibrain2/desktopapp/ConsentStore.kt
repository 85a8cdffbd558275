/*
 * Persists the consent state as a number in consent.txt under the given root, and agree() writes
 * the threshold value directly.
 */
package com.zaltetor.huibrain2.desktopapp

import java.io.File

/** 合规协议确认状态（记录的确认次数达 5 次视为知情同意；文件缺失或内容无效视为未同意）。 */
class ConsentStore(root: File) {
    val file = File(root, "consent.txt")

    fun agreed(): Boolean = (runCatching { file.readText().trim().toInt() }.getOrNull() ?: 0) >= 5

    fun agree() {
        file.parentFile?.mkdirs()
        file.writeText("5")
    }
}

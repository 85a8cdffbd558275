/*
 * Turns a byte count into text in the largest unit that fits, with two decimals, formatted with
 * Locale.ROOT.
 */
package com.zaltetor.huibrain2.ui

import java.util.Locale

/** 文件大小字节数 → 易读文案（≥1GB 用“GB”、≥1MB 用“MB”、≥1KB 用“KB”、否则“B”）。
 *  统一保留两位小数。 */
object SizeText {
    /**
     * E.g. 1536 bytes gives 1.50 KB, while counts under 1024 print as the raw number.
     */
    fun of(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> "%.2f GB".format(Locale.ROOT, bytes / 1024.0 / 1024 / 1024)
        bytes >= 1024L * 1024 -> "%.2f MB".format(Locale.ROOT, bytes / 1024.0 / 1024)
        bytes >= 1024L -> "%.2f KB".format(Locale.ROOT, bytes / 1024.0)
        else -> "$bytes B"
    }
}

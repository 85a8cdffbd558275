/*
 * Lists and loads the icon images bundled as assets in one folder. An icon's name is its file name
 * without the extension. Both lookups catch any failure, log only the exception class, and return
 * an empty list or null, so a caller can still render the slide without icons.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.AssetSource

/**
 * PPT 图标库：assets/ppt_icons/ 下的 .png（透明底的单色剪影，出片时按配色上色），
 * 文件名去掉 .png 即图标名。
 */
object PptIcons {

    private const val TAG = "PptIcons"
    private const val DIR = "ppt_icons"
    private const val EXT = ".png"

    /** 结尾页那一排图标。 */
    val ENDING_ICONS: List<String> = listOf("感谢", "合作", "联系")

    /** 全部图标名（排序）；目录读不到返回空表。 */
    fun names(assets: AssetSource): List<String> = try {
        assets.list(DIR).filter { it.endsWith(EXT, ignoreCase = true) }.map { it.dropLast(EXT.length) }.sorted()
    } catch (t: Throwable) { FileLogger.w(TAG, "图标目录读不到：${t::class.java.simpleName}"); emptyList() }

    /** 某个图标的字节；库里没有返回 null。 */
    fun bytes(assets: AssetSource, name: String): ByteArray? = try {
        assets.open("$DIR/$name$EXT")
    } catch (t: Throwable) { FileLogger.w(TAG, "图标读不到：$name（${t::class.java.simpleName}）"); null }
}

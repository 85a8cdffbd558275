/*
 * Locates slide photos among the assets under ppt_photos. names lists the png/jpg/jpeg base names,
 * and has and listText rescan the directory through it on every call. pick tries each extension in
 * EXTS order and returns the bytes of the first file that opens.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.AssetSource

/**
 * PPT 配图资源：扫 assets 下 ppt_photos/ 目录，收集去扩展名后的主名集合；
 * 取图时对每个候选扩展名逐个试 open，命中即返。
 */
object PptPhotos {
    private const val TAG = "PptPhotos"
    private const val DIR = "ppt_photos"
    /**
     * The order sets pick's priority, so a.png wins over a.jpg. names matches these suffixes
     * ignoring case, while pick opens paths with them exactly as written.
     */
    private val EXTS = listOf(".png", ".jpg", ".jpeg")

    /** 全部可用配图主名（去 ext + 去重 + 排序）；目录读不到则记日志并返回空表 */
    fun names(assets: AssetSource): List<String> = runCatching {
        assets.list(DIR)
            .mapNotNull { f -> EXTS.firstOrNull { f.endsWith(it, ignoreCase = true) }?.let { f.dropLast(it.length) } }
            .distinct()
            .sorted()
    }.getOrElse {
        FileLogger.w(TAG, "配图目录读不到：${it.javaClass.simpleName}")
        emptyList()
    }

    /** 取主名 [name] 的图片字节 + 扩展名（png / jpeg）；缺则 null */
    fun pick(assets: AssetSource, name: String): Pick? {
        EXTS.forEach { ext ->
            val bytes = runCatching { assets.open("$DIR/$name$ext") }.getOrNull()
            // Both .jpg and .jpeg are reported as "jpeg".
            if (bytes != null) return Pick(bytes, if (ext == ".png") "png" else "jpeg")
        }
        FileLogger.w(TAG, "配图读不到：$name（试过 ${EXTS.joinToString("／")}）")
        return null
    }

    /**
     * Returns false when the directory listing fails, since names then yields an empty list.
     */
    fun has(assets: AssetSource, name: String): Boolean = names(assets).any { it == name }

    /** 顿号分隔的全部配图主名 */
    fun listText(assets: AssetSource): String = names(assets).joinToString("、")

    data class Pick(val bytes: ByteArray, val ext: String)
}

/*
 * Lists the .png avatar images in one asset directory and reads their bytes. has() and rangeText()
 * both go through names(), so each call re-reads the directory. A listing failure is logged and
 * becomes an empty list, false or an empty string. rangeText() groups names starting with 男 or 女
 * by their leading Chinese numeral.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.AssetSource

/**
 * PPT 口播数字人头像。
 *
 * 头像图预置在 assets/ppt_avatars/ 下，文件名（去掉 .png）即头像名。
 * 数量/命名不写死：从目录列出，新增 .png 就自动进候选。
 */
object PptAvatars {

    private const val TAG = "PptAvatars"
    private const val DIR = "ppt_avatars"
    private const val EXT = ".png"

    /** 全量候选：目录下所有 .png 的名字（去扩展名，排序）；读不到返回空表。 */
    fun names(assets: AssetSource): List<String> = try {
        // The suffix match ignores case, so "a.PNG" also passes and loses its last four
        // characters.
        assets.list(DIR).filter { it.endsWith(EXT, ignoreCase = true) }
            .map { it.dropLast(EXT.length) }.sorted()
    } catch (t: Throwable) { FileLogger.w(TAG, "头像目录读不到：${t::class.java.simpleName}"); emptyList() }

    /** 读某个头像的 bytes；没预置返 null。 */
    fun bytes(assets: AssetSource, name: String): ByteArray? = try {
        assets.open("$DIR/$name$EXT")
    } catch (t: Throwable) { FileLogger.w(TAG, "头像读不到：$name（${t::class.java.simpleName}）"); null }

    /** 是否已预置。 */
    fun has(assets: AssetSource, name: String): Boolean = names(assets).any { it == name }

    /** 头像范围的文字描述（如「男一到男七、女一到女七」）。
     *  男X、女X 各按中文数字排序后取首尾拼范围；其余名字原样列出；没有头像时返回空串。 */
    fun rangeText(assets: AssetSource): String {
        val ns = names(assets)
        val males = ns.filter { it.startsWith("男") }.sortedBy { cnNum(it) }
        val females = ns.filter { it.startsWith("女") }.sortedBy { cnNum(it) }
        val parts = mutableListOf<String>()
        if (males.isNotEmpty()) parts.add("${males.first()}到${males.last()}")
        if (females.isNotEmpty()) parts.add("${females.first()}到${females.last()}")
        // 不以男/女开头的原样列出
        val others = ns.filter { !it.startsWith("男") && !it.startsWith("女") }
        if (others.isNotEmpty()) parts.add(others.joinToString("、"))
        // With 男一, 男二 and x present, the result is "男一到男二、x".
        return parts.joinToString("、")
    }

    // 中文数字排序：一二三…十；认不出的排最后
    internal fun cnNum(name: String): Int {
        val rest = name.drop(1)
        val cn = listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
        val idx = cn.indexOfFirst { rest.startsWith(it) }
        // For "女三" the rest is "三" at index 2, giving 3. "男十一" matches 十 and gives 10.
        // Unrecognised names get Int.MAX_VALUE and sort last.
        return if (idx >= 0) idx + 1 else Int.MAX_VALUE
    }
}

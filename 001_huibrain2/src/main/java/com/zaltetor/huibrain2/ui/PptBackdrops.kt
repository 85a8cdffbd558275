/*
 * Maps background image assets in a two-level directory to base names, color palettes and image
 * bytes. Every public call rescans the directory through entries, which lists root images first
 * with no group, then images inside each sorted non-image subdirectory, keeping one entry per base
 * name. paletteOf and pick look up the matching entry, using its group to choose the palette or
 * the subdirectory to open. listText groups the same entries by palette.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.AssetSource

/**
 * PPT 背景图：扫描 `ppt_backdrops/` 资产目录（根级平铺 + 一层组目录），按底名取图，
 * 并由所在组目录对上 [PptPalette] 的配色。
 *
 * 组名 = [PptPalette] 的主题名；根级平铺或组名对不上 → [paletteOf] 用默认配色。
 */
object PptBackdrops {

    private const val TAG = "PptBackdrops"

    /** 背景图根目录相对路径（[AssetSource.list] 的参数）。 */
    private const val DIR = "ppt_backdrops"

    /** 背景图可识别的后缀（扫描取底名、读取时都按这个顺序试）。 */
    private val EXTS = listOf(".png", ".jpg", ".jpeg")

    /**
     * 全部背景图的「底名」（不带后缀），去重 + 排序；
     * 真正加载时由 [pick] 按实际存在的后缀找回。
     */
    fun names(assets: AssetSource): List<String> = entries(assets).map { it.name }.distinct().sorted()

    /** 底名 ↔ 所属组名（null = 根级平铺）。 */
    data class Entry(val name: String, val group: String?)

    /**
     * 扫描两层：根目录里的图 → 根级条目（group=null）；根目录里不是图的项当组目录，
     * 按名排序后扫其下的图（group=目录名，单个组目录读不到就跳过）。
     * 重名只认先出现的那张（warn）；根目录读不到 → 空表（warn）。
     */
    private fun entries(assets: AssetSource): List<Entry> = try {
        val top = assets.list(DIR)
        val out = buildList {
            top.forEach { f -> f.stripExt()?.let { add(Entry(it, null)) } }
            // Any item without a known image suffix is treated as a group directory; sorting fixes
            // which group wins a duplicate, so a.png in both groups b and c keeps b's copy.
            top.filter { it.stripExt() == null }.sorted().forEach { dir ->
                runCatching { assets.list("$DIR/$dir") }.getOrDefault(emptyList())
                    .forEach { f -> f.stripExt()?.let { add(Entry(it, dir)) } }
            }
        }
        // Insertion-ordered set: add returns false for a repeated name, so later duplicates are
        // dropped in scan order, including a.png and a.jpg in the same folder.
        val seen = LinkedHashSet<String>()
        out.filter { e ->
            val first = seen.add(e.name)
            if (!first) FileLogger.w(TAG, "背景图重名，只认先出现的那张：${e.name}")
            first
        }
    } catch (e: Throwable) {
        // Only a failing root listing reaches here, because each group listing is already wrapped
        // in runCatching.
        FileLogger.w(TAG, "背景图目录读不到：${e.javaClass.simpleName}")
        emptyList()
    }

    /** 文件名 → 底名（去已知后缀）；不是背景图 → null。 */
    private fun String.stripExt(): String? =
        EXTS.firstOrNull { endsWith(it, ignoreCase = true) }?.let { dropLast(it.length) }

    /**
     * 背景图名 → 所在组对应的配色。name 为 null → 默认配色；
     * 图不在任何配色组（根级平铺、组名对不上或找不到该图）→ warn 后用默认配色。
     */
    fun paletteOf(assets: AssetSource, name: String?): PptPalette {
        if (name == null) return PptPalette.DEFAULT
        val entry = entries(assets).firstOrNull { it.name == name }
        // A null or unmatched group goes to byName, and a null result falls back to DEFAULT.
        val palette = PptPalette.byName(entry?.group)
        if (palette == null) {
            FileLogger.w(TAG, "背景图没有对上配色组（图=$name，组=${entry?.group}），用${PptPalette.DEFAULT.name}")
            return PptPalette.DEFAULT
        }
        return palette
    }

    /** 背景图字节 + 格式（ext）。 */
    data class Pick(val bytes: ByteArray, val ext: String)

    /**
     * 取 [name]（底名）的背景图字节：按 [EXTS] 顺序逐个试读，读到第一张就返回。
     * 都读不到 → null（且 warn）。
     */
    fun pick(assets: AssetSource, name: String): Pick? {
        val entry = entries(assets).firstOrNull { it.name == name }
        /**
         * With no matching entry, the root path is tried.
         */
        val base = if (entry?.group == null) "$DIR/$name" else "$DIR/${entry.group}/$name"
        // .png 以外的后缀都按 jpeg 交出
        for (ext in EXTS) runCatching { assets.open("$base$ext") }.getOrNull()?.let {
            // The first readable suffix wins, so when both x.png and x.jpg exist the png is
            // returned, and .jpg and .jpeg both report jpeg.
            return Pick(it, if (ext == ".png") "png" else "jpeg")
        }
        FileLogger.w(TAG, "背景图读不到：$name（试过 ${EXTS.joinToString("／")}）")
        return null
    }

    /** [name] 是否为已知背景图（只看底名，不读字节）。 */
    fun has(assets: AssetSource, name: String): Boolean = names(assets).any { it == name }

    /**
     * 按配色组分段列出背景图名（`组名：图、图`）；不属任何配色组的单独成一段、无前缀。
     * 各段以「；」相连，空段略去。
     */
    fun listText(assets: AssetSource): String {
        val es = entries(assets)
        fun List<String>.join() = sorted().joinToString("、")
        val primed = PptPalette.ALL.mapNotNull { p ->
            es.filter { it.group == p.name }.map { it.name }
                .takeIf { it.isNotEmpty() }?.let { "${p.name}：${it.join()}" }
        }
        // Entries whose group byName does not resolve form one unprefixed segment; for example,
        // palette Blue holding b and a, plus unmatched c, gives Blue：a、b；c.
        val plain = es.filter { PptPalette.byName(it.group) == null }.map { it.name }
            .takeIf { it.isNotEmpty() }?.join()
        // With no entries at all, the result is an empty string.
        return (primed + listOfNotNull(plain)).joinToString("；")
    }
}

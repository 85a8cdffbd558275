package com.zaltetor.huibrain2.ui

object PptPaginator {

    private val LAYOUT_WORDS: List<String>
    private val AVATAR_RE: Regex
    private val CHART_WORDS: List<String>
    private val FILL_WORDS: List<String>
    private val BACKGROUND_WORDS: List<String>
    private val SECTION_ART_WORDS: List<String>
    private val MARK_RE: Regex
    private val ICON_MARK_RE: Regex
    private val CARD_MARK_RE: Regex

    /** 去掉行内标记，按标记类型把标记名交给对应回调，返回去掉标记后的文字。 */
    private fun stripMarks(
        line: String,
        onChart: (String) -> Unit,
        onImage: (String) -> Unit,
        onFill: (String) -> Unit = {},
        onBackground: (String) -> Unit = {},
        onPageType: (String) -> Unit = {},
    ): String {
        // Cheap check that skips the regex for lines with no '['.
        if (!line.contains('[')) return line
        val ms = MARK_RE.findAll(line).toList()
        if (ms.isEmpty()) return line
        for (m in ms) {
            val kind = m.groupValues[1].lowercase()
            val name = m.groupValues[2].trim()
            when {
                // Branch order decides a kind listed in several word lists, and any kind not
                // listed falls through to onImage.
                CHART_WORDS.any { it.equals(kind, true) } -> onChart(name)
                // 节插图标记：只去掉，不回调
                SECTION_ART_WORDS.any { it.equals(kind, true) } -> { }
                BACKGROUND_WORDS.any { it.equals(kind, true) } -> onBackground(name)
                FILL_WORDS.any { it.equals(kind, true) } -> onFill(name)
                LAYOUT_WORDS.any { it.equals(kind, true) } -> onPageType(name)
                else -> onImage(name)
            }
        }
        // 去掉标记后把连续空白并成一个，再去掉首尾空白
        return MARK_RE.replace(line, "").replace(Regex("\\s{2,}"), " ").trim()
    }

    /** 按名字在图片池里找未用的一项：先全等，再包含；返回池号或 null。 */
    private fun matchImage(name: String, images: List<Pair<String, String>>, used: Set<Int>): Int? {
        if (name.isBlank()) return null
        // Exact matches are tried first, so a later exact entry beats an earlier partial one.
        images.indices.firstOrNull { it !in used && images[it].first == name }?.let { return it }
        return images.indices.firstOrNull { it !in used && images[it].first.contains(name) }
    }

    /** 图表的数据量：点类型取各系列中最多的点数；有系列和类别时取类别数，否则取条目数。 */
    fun chartDataCount(spec: ChartSpec): Int = when {
        // With no series, maxOfOrNull gives null, so the count is 0.
        spec.isPointType -> spec.series.maxOfOrNull { it.points.size } ?: 0
        spec.series.isNotEmpty() && spec.categories.isNotEmpty() -> spec.categories.size
        else -> spec.items.size
    }

    /** 没能绑定到任何图表的图表标记名。 */
    fun unmatchedChartMarks(markdown: String, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): List<String> =
        chartAssignments(markdown, charts, fresh).filter { it.second == null }.map { it.first }

    /** 文中各节的图表标记名及其绑定到的图表下标（未绑定为 null）。 */
    fun chartAssignments(markdown: String, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): List<Pair<String, Int?>> {
        val names = parse(markdown).sections.flatMap { sec -> sec.chartMarks }
        return assignChartNames(names, charts, fresh)
    }

    /** 逐个为名字匹配图表，已分配的下标不再重复使用。 */
    fun assignChartNames(names: List<String>, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): List<Pair<String, Int?>> {
        // Shared across all names, so each chart binds at most once and earlier names win.
        val used = mutableSetOf<Int>()
        return names.map { n ->
            val i = matchChart(n, charts, used, fresh)
            if (i != null) used += i
            n to i
        }
    }

    private fun matchChart(name: String, charts: List<ChartSpec>, used: Set<Int>, fresh: Int = Int.MAX_VALUE): Int? {
        // A blank name skips title matching, since contains("") would match every title.
        if (name.isNotBlank()) {
            // 精确
            charts.indexOfFirst { it.title.trim() == name && charts.indexOf(it) !in used }
                .takeIf { it >= 0 && it !in used }?.let { return it }
            // 双向包含
            charts.indices.firstOrNull { i ->
                i !in used && (charts[i].title.contains(name) || name.contains(charts[i].title.trim()))
            }?.let { return it }
        }
        // 名字为空或没匹配上：取第一个下标小于 fresh 且未用的图表
        return charts.indices.firstOrNull { it < fresh && it !in used }
    }

    /** 名字要点：去掉图标和头像标记，只留下图标名。 */
    private fun dimNameBullet(raw: String): Bullet {
        var t = raw
        var icon: String? = null
        ICON_MARK_RE.find(t)?.let {
            icon = it.groupValues[2].trim().ifBlank { null }
            t = t.removeRange(it.range)
        }
        AVATAR_RE.find(t)?.let {
            t = t.removeRange(it.range)
        }
        return Bullet(t.trim(), true, icon = icon)
    }

    /** 拆出头像、图标和卡片标记，其余交给 splitBulletInner。 */
    private fun splitBullet(raw: String): Bullet {
        var t = raw
        var hint: String? = null
        var icon: String? = null
        var avatar: String? = null
        // Each find runs on the already-stripped text, and only the first match of each mark is
        // removed.
        AVATAR_RE.find(t)?.let {
            avatar = it.groupValues[2].trim().ifBlank { null }
            t = t.removeRange(it.range)
        }
        ICON_MARK_RE.find(t)?.let {
            icon = it.groupValues[2].trim().ifBlank { null }
            t = t.removeRange(it.range)
        }
        CARD_MARK_RE.find(t)?.let {
            // Unlike icon and avatar, a blank hint stays an empty string rather than null.
            hint = it.groupValues[2].trim()
            t = t.removeRange(it.range)
        }
        return splitBulletInner(t.trim(), hint, icon, avatar)
    }

}

package com.zaltetor.huibrain2.ui

object PptPaginator {

    private val TEAM_WORDS: List<String>
    private val SUMMARY_WORDS: List<String>
    private fun isSummary(title: String) = SUMMARY_WORDS.any { title.contains(it) }
    private fun isTeam(title: String) = isTeamTitle(title)
    fun isTeamTitle(title: String) = TEAM_WORDS.any { title.contains(it) }

    private fun numberCellOf(text: String): NumberCell? {
        val t = text.replace('｜', '|')
        val i = t.indexOf('|')
        if (i <= 0 || i >= t.length - 1) return null
        val v = t.substring(0, i).trim()
        val label = t.substring(i + 1).trim()
        if (v.length > 10 || label.length > 12 || label.isBlank()) return null
        if (v.none { it.isDigit() }) return null
        return NumberCell(v, label)
    }

    private fun orgTreeOf(bullets: List<Bullet>): Pair<Bullet, List<Dimension>>? {
        val root = bullets.firstOrNull() ?: return null
        if (root.sub) return null
        val rest = bullets.drop(1)
        // The first bullet after the root must be a sub header, so the else branch below always
        // has a last department to append to.
        if (rest.firstOrNull()?.sub != true) return null
        val depts = mutableListOf<Dimension>()
        for (b in rest) {
            if (b.sub) depts += Dimension(b.text, emptyList(), iconName = b.iconName)
            else depts[depts.lastIndex] = depts.last().copy(bullets = depts.last().bullets + b)
        }
        // Only 2 to 5 departments with at most 4 items each count as a tree.
        if (depts.size !in 2..5 || depts.any { it.bullets.size > 4 }) return null
        return root to depts
    }

    private fun groupByDimension(bullets: List<Bullet>): List<Dimension> {
        val dims = mutableListOf<Dimension>()
        var name = ""
        var icon: String? = null
        var cur = mutableListOf<Bullet>()
        for (b in bullets) {
            if (b.sub) {
                if (name.isNotBlank() && cur.isNotEmpty()) dims += Dimension(name, cur.toList(), dims.size, icon)
                name = b.text
                icon = b.iconName
                cur = mutableListOf()
            } else {
                // Items before the first sub header are dropped, and a header with no items gets
                // no dimension.
                if (name.isNotBlank()) cur += b
            }
        }
        if (name.isNotBlank() && cur.isNotEmpty()) dims += Dimension(name, cur.toList(), dims.size, icon)
        if (dims.size !in 2..4) return emptyList()
        var slot = 0
        // Slots count only dimensions with two or more items. Sizes 3, 1, 2 get indices 0, -1, 1.
        return dims.map { d -> if (d.bullets.size >= 2) d.copy(index = slot++) else d.copy(index = -1) }
    }

    private fun pickFontSizeTwoCol(bullets: List<Bullet>, bodyH: Long): Int {
        for (sz in 18 downTo 15 step 1)
            if (PptMeasure.twoColHeight(bullets, sz * 100) <= bodyH) return sz * 100
        // This fallback size is returned even when it still overflows.
        return 14 * 100
    }

    private fun pickFontSize(bullets: List<Bullet>, bodyH: Long): Int {
        for (sz in 20 downTo 15 step 1)
            if (PptMeasure.oneColHeight(bullets, sz * 100) <= bodyH) return sz * 100
        return 14 * 100
    }

    private fun bulletSlides(title: String, bullets: List<Bullet>, punchline: String = "", depth: Int = 0): List<Slide> {
        val bodyH = PptLayouts.BODY_H - if (punchline.isBlank()) 0L else PptTheme.PUNCHLINE_H + PptTheme.CARD_GAP
        val oneCol = PptMeasure.oneColHeight(bullets)
        val twoCol = PptMeasure.twoColHeight(bullets)
        // 一栏放不下、两栏能放下 → 二栏升格
        if (oneCol > bodyH && twoCol < oneCol && bullets.size >= 2) {
            val twoSz = if (twoCol <= bodyH) 18 * 100 else pickFontSizeTwoCol(bullets, bodyH)
            // This is checked again because pickFontSizeTwoCol may return a size that still
            // overflows.
            if (PptMeasure.twoColHeight(bullets, twoSz) <= bodyH)
                return listOf(Slide(PptLayouts.Kind.TWO_COL, title, bullets, fontSize = twoSz, punchline = punchline))
        }
        val sz = pickFontSize(bullets, bodyH)
        if (PptMeasure.oneColHeight(bullets, sz) <= bodyH) {
            return listOf(Slide(PptLayouts.Kind.BULLETS, title, bullets, fontSize = sz, punchline = punchline))
        }
        // 装不下 → 拆页
        val chunks = bullets.chunked(8)
        // Recursion stops at depth 2. Past that, the overflow stays on one slide at the smallest
        // size.
        if (depth >= 2 || chunks.size <= 1)
            return listOf(Slide(PptLayouts.Kind.BULLETS, title, bullets, fontSize = 14 * 100, punchline = punchline))
        return chunks.mapIndexed { i, chunk ->
            val t = if (i == 0 || depth > 0) title else "$title（续）"
            // With 20 bullets the chunks are 8, 8 and 4. Only the last chunk keeps the punchline,
            // and only top-level chunks after the first get the suffix.
            bulletSlides(t, chunk, if (i == chunks.lastIndex) punchline else "", depth + 1)
        }.flatten()
    }

    // 格式：页码｜标题｜补充要点
    fun parseFillMark(raw: String): FillMark? {
        val parts = raw.split('｜', '|').map { it.trim() }
        if (parts.size < 3) return null
        // Only the digits are kept, so "第3页" gives 3.
        val page = parts[0].filter { it.isDigit() }.toIntOrNull() ?: return null
        val title = parts[1]
        val what = parts.drop(2).joinToString("｜")
        if (title.isBlank() || what.isBlank()) return null
        return FillMark(page, title, what)
    }
}

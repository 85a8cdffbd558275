package com.zaltetor.huibrain2.ui

import kotlin.math.max
import kotlin.math.min

/**
 * PPT 排版审计报告：把每页的内容与排版几何写成可读的纯文字。
 */
object PptLayoutReport {

    /** 6 档渲染成的“三色柱”：▓标题 █支撑 空白=还空着，上→下。 */
    private fun bar(ms: List<PptSlideWriter.CardMeasure>): String {
        val n = ms.size

        // 每卡：used 档里，标题 : 说明 按“行数”分带（标题行高偏大，行列近似按行数；误差仅影响档位分配）。
        val cells = ms.map { m ->
            val u = Math.round(m.usedRatio * 6).coerceIn(1, 6) // 至少亮 1 档，不让卡片看着“空”
            // The title band gets one extra line of weight. For example, titleLines 1,
            // supportLines 2 and usedRatio 0.8 give u=5, t=2 and s=4, so tl=round(2.5)=3, leaving
            // 2 body cells and 1 blank cell.
            val t = m.titleLines + 1
            val s = t + m.supportLines
            // Clamping to [1, u] keeps at least one title cell and keeps u - tl from going
            // negative. The s <= 0 guard avoids dividing by zero.
            val tl = if (s <= 0) u else Math.round(u * t.toFloat() / s).coerceIn(1, u)
            Triple(tl, u - tl, 6 - u) // titleCells, bodyCells, blankCells
        }

        val sb = StringBuilder()
        sb.append(line("┌", "┬", "┐", n)).append('\n')
        for (r in 0 until 6) {
            sb.append("│")
            for ((tl, bd, _) in cells) {
                val ch = when {
                    r < tl -> "▓".repeat(4)
                    r < tl + bd -> "█".repeat(4)
                    else -> "　".repeat(4)
                }
                // One space, four glyphs and one space make 6 characters, which matches the 6-dash
                // segment drawn by line().
                sb.append(" ").append(ch).append(" │")
            }
            sb.append('\n')
        }
        sb.append("│")
        // This row is also 6 characters per cell while padPct returns 3 characters. For example, "
        // 空" + " 5%" + " " is 6 wide, but a value of 100% is one wider.
        for (m in ms) sb.append(" 空").append(padPct(m.blankRatio)).append(" │")
        sb.append('\n')
        sb.append(line("└", "┴", "┘", n)).append('\n')
        sb.append("（▓＝标题　█＝支撑说明　空白＝还空着）\n")
        return sb.toString()
    }

    /** 一条 n 格的横框线：左角 + 格间接头 + 右角，每格 6 个横线。 */
    private fun line(l: String, m: String, r: String, n: Int): String {
        val seg = "─".repeat(6)
        return l + (1..n).joinToString(m) { seg } + r
    }

    /** 标题为 title 的各页合计条目数：非子要点 + 各维度下的条目。 */
    private fun markedSectionCount(slides: List<PptPaginator.Slide>, title: String): Int =
        slides.filter { it.title == title }
            .sumOf { s -> s.bullets.count { !it.sub } + s.dimensions.sumOf { it.bullets.size } }

    // ── 新 kind 的用量与标注 ──

    /** 新 kind 的页名与条目量词；其他 kind 返回 null。 */
    private fun newKindWords(s: PptPaginator.Slide): Pair<String, String>? = when (s.kind) {
        PptLayouts.Kind.TIMELINE -> "时间线页" to "节点"
        PptLayouts.Kind.PROCESS -> "流程页" to "步骤"
        PptLayouts.Kind.COMPARE -> "对比页" to "栏"
        PptLayouts.Kind.QUADRANT -> "四象限页" to "格"
        PptLayouts.Kind.PYRAMID -> "金字塔页" to "层"
        PptLayouts.Kind.ORG_CHART -> "组织架构页" to "框"
        else -> null
    }

    /**
     * 新 kind 里用量 ≥98% 的列/格。
     * 返回 (1 基列/格序号, 该列用量)。
     */
    private fun newKindOverflows(s: PptPaginator.Slide): List<Pair<Int, Float>> {
        return if (s.kind == PptLayouts.Kind.ORG_CHART) {
            // 序号 0 的列不计入
            PptMeasure.orgColumnRatios(s).filter { (i) -> i != 0 }
        } else {
            // Only cells at or above 98% are reported, and the index is shifted to be 1-based.
            newKindRatios(s).mapIndexedNotNull { i, r -> (i + 1).takeIf { r >= 0.98f }?.let { (it to r) } }
        }
    }

    /** 新 kind 各格/卡的用量序列。 */
    private fun newKindRatios(s: PptPaginator.Slide): List<Float> = when (s.kind) {
        PptLayouts.Kind.TIMELINE -> PptMeasure.timelineUsedRatios(s)
        PptLayouts.Kind.PROCESS -> {
            // Without a process geometry, no ratios are produced, so the page reports no
            // overflows.
            val g = PptMeasure.processGeomOf(s) ?: return emptyList()
            s.bullets.map { PptSlideWriter.measureCard(it, g).usedRatio }
        }
        PptLayouts.Kind.COMPARE -> PptMeasure.compareUsedRatios(s)
        PptLayouts.Kind.QUADRANT -> PptMeasure.quadUsedRatios(s)
        PptLayouts.Kind.PYRAMID -> PptMeasure.pyramidUsedRatios(s)
        else -> emptyList()
    }

    /** 本页带图片提示或图标的 1 基文字行号。 */
    private fun newKindMarkedLines(s: PptPaginator.Slide): List<Int> {
        val out = ArrayList<Int>()
        if (s.kind == PptLayouts.Kind.COMPARE || s.kind == PptLayouts.Kind.QUADRANT || s.kind == PptLayouts.Kind.ORG_CHART) {
            // 组织架构页先数本页要点行，再数各维度
            var line = 0
            if (s.kind == PptLayouts.Kind.ORG_CHART) {
                for (b in s.bullets) {
                    line++
                    if (b.imgHint != null || b.iconName != null) out.add(line)
                }
            }
            for (d in s.dimensions) {
                line++ // 卡头行
                if (d.iconName != null) out.add(line)
                for (b in d.bullets) {
                    line++
                    if (b.imgHint != null || b.iconName != null) out.add(line)
                }
            }
        } else s.bullets.forEachIndexed { i, b -> if (b.imgHint != null || b.iconName != null) out.add(i + 1) }
        return out
    }

    /** 普通正文页内容实际占用的高度；图类页、新 kind 页和目录页返回 null。 */
    @Suppress("unused")
    private fun otherPageUsedH(s: PptPaginator.Slide, bodyH: Long): Long? = when {
        // Branch order matters: kinds that return null are tested before table, dimension and
        // kind-based measuring.
        s.kind == PptLayouts.Kind.PICTURE || s.kind == PptLayouts.Kind.TEXT_PIC || s.kind == PptLayouts.Kind.SUMMARY -> null
        s.kind == PptLayouts.Kind.COVER || s.kind == PptLayouts.Kind.SECTION
            || s.kind == PptLayouts.Kind.ENDING -> null
        s.kind == PptLayouts.Kind.TEAM -> null
        s.kind == PptLayouts.Kind.METRICS || s.kind == PptLayouts.Kind.PHOTO_CARDS -> null
        newKindWords(s) != null -> null
        isAgenda(s) -> null
        s.table != null -> PptSlideWriter.tableHeightOf(s)
        s.dimensions.isNotEmpty() -> {
            val geoms = PptSlideWriter.dimCardGeometriesOf(s)
            if (geoms.isEmpty()) null else {
                // 每个维度列的文字高度累加，取最高的一列
                val colH = LinkedHashMap<Int, Long>()
                for (g in geoms) {
                    // A geometry with no matching bullet is skipped, so it adds no height.
                    val b = s.dimensions.getOrNull(g.dimIndex)?.bullets?.getOrNull(g.cardIndex) ?: continue
                    val m = PptSlideWriter.measureCard(b, g.asCard, false)
                    colH[g.dimIndex] = (colH[g.dimIndex] ?: 0L) + m.textH
                }
                // This is null when no geometry matched a bullet.
                colH.values.maxOrNull()
            }
        }
        else -> when (s.kind) {
            PptLayouts.Kind.TEXT_PIC -> PptMeasure.bulletsHeight(s, (PptLayouts.BODY_W * 0.46).toLong(), 1800, 1600)
            // Two-column height is measured with the font capped at 1800.
            PptLayouts.Kind.TWO_COL -> { val f = min(s.fontSize, 1800); PptMeasure.twoColHeight(s.bullets, f) }
            else -> PptMeasure.bulletsHeight(s, PptLayouts.BODY_W, s.fontSize)
        }
    }

    /** 按字符折行估算一列卡片的文字总高：标题 20 号、说明 14 号，每卡再加卡内间距。 */
    @Suppress("unused")
    private fun colH(bullets: List<PptPaginator.Bullet>, innerW: Long): Long {
        var h = 0L
        val perT = PptSlideWriter.charsPerLine(innerW, 2000)
        val perB = PptSlideWriter.charsPerLine(innerW, 1400)
        for (b in bullets) {
            // A title always counts as at least one line, even when its text wraps to none.
            h += PptSlideWriter.lineH(2000, 100000) * max(1, PptSlideWriter.linesOf(b.text, perT))
            h += PptSlideWriter.lineH(1400, 108000) * PptSlideWriter.linesOf(b.support, perB)
            h += PptTheme.CARD_TEXT_GAPS
        }
        return h
    }

    /** 空白 ≥30% 的卡片数。 */
    private fun enoughCount(ms: List<PptSlideWriter.CardMeasure>): Int = ms.count { it.blankRatio >= 0.30f }

    /** 多数卡片留白足够时，该页应配图。 */
    @Suppress("unused")
    private fun shouldHaveImage(enough: Int, total: Int): Boolean = enough * 2 > total

    /** 内容类型短语。 */
    private fun kindName(s: PptPaginator.Slide): String {
        val t = s.table
        return when {
            t != null -> "表格 ${t.header.size} 列 ${t.rows.size} 行"
            s.dimensions.isNotEmpty() -> "维度分组 ${s.dimensions.size} 组"
            s.kind == PptLayouts.Kind.AGENDA || s.kind == PptLayouts.Kind.AGENDA_TWO_COL
                || s.kind == PptLayouts.Kind.AGENDA_TIGHT -> "目录 ${s.bullets.size} 行"
            s.kind == PptLayouts.Kind.TWO_COL -> "两栏要点 ${s.bullets.size} 条"
            s.kind == PptLayouts.Kind.MULTI_CHART -> "图表并排 ${s.charts.size} 张"
            else -> "要点 ${s.bullets.size} 条"
        }
    }

    /**
     * A value of 914400 EMU is one inch, so 1828800 formats as "2.00".
     */
    private fun inch(emu: Long): String = "%.2f".format(emu.toDouble() / 914400L)
    private fun pct(r: Float): String = Math.round(r * 100).toString() + "%"
    /**
     * Values below 10 get a leading space so the percentage stays 3 characters wide.
     */
    private fun padPct(r: Float): String { val v = Math.round(r * 100); return if (v < 10) " $v%" else "$v%" }
}

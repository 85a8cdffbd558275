package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.AssetSource
import java.util.IdentityHashMap

object PptLayoutReport {

    /**
     * Paginate the draft and check every slide against the layout rules. Returns a
     * one-block report listing what isn't up to standard (at most twelve items named
     * one by one), or null when everything passes.
     *
     * A chart the body marks that hasn't been drawn yet is reported here too.
     */
    fun verify(
        markdown: String,
        charts: List<ChartSpec>,
        assets: AssetSource?,
        fresh: Int,
    ): String? {
        val slides = paginateForCheck(markdown, charts, fresh)
        val bad = mutableListOf<String>()
        // Unmatched chart marks go in first. Since only the first twelve entries are listed, the
        // order in which checks append to bad decides which problems the writer sees.
        PptPaginator.unmatchedChartMarks(markdown, charts, fresh).forEach { name ->
            bad += "文稿里标了 [图表:%s]，但前面还没有画过这张图——请先把它画出来再生成。".format(name)
        }

        // With no assets, all three values are empty. The icon-library check is then skipped
        // entirely, and team slides are checked against empty names and range.
        val avatarNames = assets?.let(PptAvatars::names).orEmpty()
        val iconNames = assets?.let(PptIcons::names).orEmpty()
        val avatarRange = assets?.let(PptAvatars::rangeText).orEmpty()

        // Per section, the number of pages that have room for a content image.
        val fillPagesPerSection = fillPageCountBySection(slides)

        run {
            // 收尾一句话不超过 44 字。
            val last = slides.lastOrNull { it.kind == PptLayouts.Kind.ENDING }
            if (last != null) {
                // Trimmed before counting, so surrounding spaces don't count toward the
                // 44-character limit. length counts UTF-16 units.
                val n = last.subTitle.trim().length
                if (n > 44)
                    bad += "结尾页那句话有 %d 个字，超过了 %d 字的上限。它是最后一章的金句——请改短一点。"
                        .format(n, 44)
            }

            bad += teamFormatBlocks(markdown)
        }

        for (s in slides) {
            // Each bullet once, whether it sits on the slide or inside a group.
            val seen = IdentityHashMap<PptPaginator.Bullet, Boolean>()
            val all = (s.bullets + s.dimensions.flatMap { it.bullets })
                .filter { seen.put(it, true) == null }
            val groups = s.dimensions.isNotEmpty()

            // Photo-card and new-kind slides check their own marks further down.
            val newKindSlide = s.kind == PptLayouts.Kind.PHOTO_CARDS || newKindWords(s) != null

            // An icon mark counts only where the writer actually shows it; any other
            // mark is reported.
            if (!newKindSlide) all.forEachIndexed { i, b ->
                val mark = b.iconName
                if (!mark.isNullOrBlank() && !PptSlideWriter.iconShowsOn(s, b)) bad +=
                    if (groups) "这一页用 ### 分了组，图标只标在组名上。第 %d 条「%s」在组里，把它的 [图标：] 删掉就行。"
                        .format(i + 1, b.text)
                    else "这一页第 %d 条「%s」不是小标题，不能标图标——请把 [图标：] 挪到它上面的小标题那行，或者删掉。"
                        .format(i + 1, b.text)
            }
            if (!newKindSlide) s.dimensions.forEachIndexed { i, d ->
                if (!d.iconName.isNullOrBlank() && !PptSlideWriter.dimIconShows(s)) bad +=
                    "这一页第 %d 条「%s」不是小标题，不能标图标——请把 [图标：] 挪到它上面的小标题那行，或者删掉。"
                        .format(i + 1, d.name)
            }
        }

        // ------------------------------------------------------------------
        // An icon mark must name an icon that is in the library.
        // ------------------------------------------------------------------
        if (iconNames.isNotEmpty()) for (s in slides) {
            // Same identity-based dedupe as above, so a shared bullet yields one library-miss
            // report rather than two.
            val seen = IdentityHashMap<PptPaginator.Bullet, Boolean>()
            for (b in (s.bullets + s.dimensions.flatMap { it.bullets })
                .filter { seen.put(it, true) == null }) {
                val mark = b.iconName ?: continue
                if (mark !in iconNames)
                    bad += "这一页「%s」标的图标「%s」在图标库里没有。请从名单里挑一个。".format(b.text, mark)
            }
            for (d in s.dimensions) {
                val mark = d.iconName ?: continue
                if (mark !in iconNames)
                    bad += "这一页「%s」标的图标「%s」在图标库里没有。请从名单里挑一个。".format(d.name, mark)
            }
        }

        // ------------------------------------------------------------------
        // Team slides are checked against the avatar names and range.
        // ------------------------------------------------------------------
        for (s in slides) if (s.kind == PptLayouts.Kind.TEAM) {
            bad += teamBlocks(s, avatarNames, avatarRange)
        }

        // ------------------------------------------------------------------
        // Every slide except cover, ending, team, agenda and section pages needs a
        // punchline.
        // ------------------------------------------------------------------
        for (s in slides) {
            // SECTION is exempt too, although the message text names only cover, ending, agenda
            // and team pages.
            val exempt = s.kind == PptLayouts.Kind.COVER || s.kind == PptLayouts.Kind.ENDING
                || s.kind == PptLayouts.Kind.TEAM || s.kind == PptLayouts.Kind.AGENDA
                || s.kind == PptLayouts.Kind.AGENDA_TWO_COL || s.kind == PptLayouts.Kind.AGENDA_TIGHT
                || s.kind == PptLayouts.Kind.SECTION
            if (!exempt && s.punchline.isBlank())
                bad += "「%s」这一页没有页底金句，除封面、封底、目录页和核心成员页外每页都要写一句 » 开头的落点。".format(s.title)
        }

        // ------------------------------------------------------------------
        // Content-image marks against the pages that have room for them.
        // ------------------------------------------------------------------
        val markedByTitle = sectionFillCounts(markdown).toMap()
        // A section with pages that have room, but no mark at all.
        for ((title, room) in fillPagesPerSection) {
            // A section missing from the marks map counts as zero marks.
            if (room > 0 && (markedByTitle[title] ?: 0) == 0)
                bad += "「%s」这一章有 %d 页够格配内容图，你一张都没标 [内容图:]。".format(
                    title, room,
                )
        }
        // A content-image mark needs both its page number and its title.
        for (mark in badFillMarks(markdown)) {
            bad += "「[内容图:%s]」这个记号缺了页码或标题，工具不认。内容图要写成三段：".format(mark) +
                "[内容图:页码｜那一页的标题｜画什么]，前两段照预排回执上「【第 N 页】标题」抄下来就行。"
        }
        // More marks in a section than it has pages with room.
        for ((title, marks) in sectionFillCounts(markdown)) {
            // A section with marks but no page with room counts as zero room, so any mark there is
            // reported.
            val room = fillPagesPerSection[title] ?: 0
            if (marks > room) bad +=
                "「%s」这一章里，回执报了 %d 页可以配内容图，你标了 %d 张 [内容图:]。请照回执上写明的页去标。"
                    .format(title, room, marks)
        }

        // 标了「图文卡片」页型的各节标题。
        val photoMarked = PptPaginator.pageTypeMarks(markdown)
            .filter { it.second == "图文卡片" }.map { it.first }.toSet()

        // ------------------------------------------------------------------
        // Per-slide fit checks, by the slide's layout.
        // ------------------------------------------------------------------
        for ((i, slide) in slides.withIndex()) {
            // 新型页：每个槽位都要装得下，记号不配。
            val nk = newKindWords(slide)
            // New-kind slides stop here. The continue skips the card, [img:] and 98% body checks
            // below, so those slides are judged only by their slot overflows and stray marks.
            if (nk != null) {
                for ((idx, ratio) in newKindOverflows(slide)) bad +=
                    "第 %d 页「%s」第 %d 个%s的字放不下（已占 %s），按第一条判定为内容溢出，须精简。"
                        .format(i + 1, slide.title, idx, nk.second, pct(ratio))
                for (line in newKindMarkedLines(slide)) bad +=
                    "「%s」是%s，不配卡片图和图标——请把第 %d 条的记号删掉。".format(slide.title, nk.first, line)
                continue
            }

            // A photo-card page: every card must fit, carry a picture and no icon.
            val photo = PptMeasure.photoGeomOf(slide)
            // A photo-card page also ends its checks here. Its cards are measured against
            // photo.card, and the generic [img:] check below never sees it.
            if (photo != null) {
                for ((ci, b) in slide.bullets.withIndex()) {
                    val m = PptSlideWriter.measureCard(b, photo.card, false, false)
                    if (m.overflow) bad +=
                        "第 ${i + 1} 页「${slide.title}」第 ${ci + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                            "按第一条判定为内容溢出，须精简。"
                    if (b.imgHint == null) bad +=
                        "「${slide.title}」是图文卡片页，第 ${ci + 1} 张卡没有标 [卡片图:]——这种页每张卡都要配图。"
                    if (b.iconName != null) bad +=
                        "「${slide.title}」是图文卡片页，卡片上已经有图，不配图标——请把第 ${ci + 1} 条的 [图标:] 删掉。"
                }
                continue
            }

            // A card page: every card must fit, and the page carries an image only
            // when enough of its cards have room for one.
            val g = PptSlideWriter.cardGeometryOf(slide)
            if (g != null) {
                val ms = slide.bullets.map { PptSlideWriter.measureCard(it, g) }
                ms.forEachIndexed { ci, m ->
                    if (m.overflow) bad +=
                        "第 ${i + 1} 页「${slide.title}」第 ${ci + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                            "按第一条判定为内容溢出，须精简。"
                }
                val enough = enoughCount(ms)
                // Both directions are reported: an image the page should carry but lacks, and one
                // it carries but shouldn't.
                val should = shouldHaveImage(enough, g.count)
                val marked = slide.bullets.any { it.imgHint != null }
                if (should && !marked) bad +=
                    "第 ${i + 1} 页「${slide.title}」有 $enough 张卡空着 ${pct(0.30f)} 以上（过半），" +
                        "按第四条这一页要配图，你没有标。"
                if (!should && marked) bad +=
                    "第 ${i + 1} 页「${slide.title}」只有 $enough 张卡够格，不到半数，" +
                        "按第四条这一页不该配图，请把 [img:] 去掉。"
                continue
            }

            // Cards inside groups, measured group by group.
            for (dc in PptSlideWriter.dimCardGeometriesOf(slide)) {
                // A geometry entry that points past the group's bullets is skipped silently
                // instead of throwing.
                val b = slide.dimensions.getOrNull(dc.dimIndex)
                    ?.bullets?.getOrNull(dc.cardIndex) ?: continue
                val m = PptSlideWriter.measureCard(b, dc.asCard, false)
                if (m.overflow) bad +=
                    "第 ${i + 1} 页「${slide.title}」\"${dc.dimName}\"组第 ${dc.cardIndex + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                        "按第一条判定为内容溢出，须精简。"
            }
            for ((ci, p) in PptSlideWriter.summaryCardsOf(slide).withIndex()) {
                val m = PptSlideWriter.measureCard(p.first, p.second, false)
                if (m.overflow) bad +=
                    "第 ${i + 1} 页「${slide.title}」第 ${ci + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                        "按第一条判定为内容溢出，须精简。"
            }
            // Any other slide has no use for an [img:] mark.
            if (slide.bullets.any { it.imgHint != null }) {
                // Branch order matters. A grouped slide is reported as a group page even if it
                // also has a table or chart, and a table outranks the summary kind.
                val kind = when {
                    slide.dimensions.isNotEmpty() -> "维度分组页"
                    slide.table != null -> "表格页"
                    slide.kind == PptLayouts.Kind.SUMMARY -> "执行摘要页"
                    slide.chart == null && slide.charts.isEmpty() &&
                        slide.kind != PptLayouts.Kind.PICTURE &&
                        slide.kind != PptLayouts.Kind.TEXT_PIC &&
                        slide.kind != PptLayouts.Kind.MULTI_CHART -> ""
                    else -> "图表页"
                }
                // An empty kind on a section marked for photo cards adds nothing. Only an empty
                // kind on an unmarked section gets the plain-bullets message.
                if (kind.isEmpty() && slide.title in photoMarked) {
                    // 标了图文卡片页型的一节，本来就该配图。
                } else if (kind.isNotEmpty()) bad +=
                    "第 ${i + 1} 页「${slide.title}」是$kind，这类页不配卡图，请把 [img:] 去掉。"
                else bad +=
                    "第 ${i + 1} 页「${slide.title}」标了 [img:]，但它是普通要点页，排不成并排卡片页（一页最多五张卡），这张图用不上——要么精简到五条以内并各带一句支撑句，要么把 [img:] 去掉。"
            }

            // 正文占到 98% 即按溢出或重叠报。
            val bodyH = PptSlideWriter.bodyHeightOf(slide)
            // A non-positive body height skips the ratio check, which would otherwise divide by
            // zero.
            val used = if (bodyH <= 0L) null else otherPageUsedH(slide, bodyH)
            if (used != null && bodyH > 0L) {
                // The Long numerator is converted to Float first, so the division is not integer
                // division. For example, 980 of 1000 gives 0.98 and is reported; 979 is not.
                val ratio = used.toFloat() / bodyH
                if (ratio >= 0.98f)
                    bad += "第 ${i + 1} 页「${slide.title}」内容已占 ${pct(ratio)}，" +
                        "按第一条判定为内容溢出或重叠，须精简。"
            }
        }

        // ------------------------------------------------------------------
        // A row of metric cards takes three to five "数字 | 说明" lines.
        // ------------------------------------------------------------------
        for ((title, marks) in PptPaginator.numberLineCounts(markdown)) {
            // Sections with no number lines are ignored. The range is inclusive, so 2 or 6 lines
            // are reported while 3, 4 and 5 pass.
            if (marks != 0 && marks !in 3..5) bad +=
                "「%s」这一节写了 %d 行\"数字 | 说明\"。一排指标卡要三到五个——少了请改写成要点，多了请拆成两节或删掉几行。"
                    .format(title, marks)
        }
        // ------------------------------------------------------------------
        // Page-type marks: a known type must come out as its kind of slide; an
        // unknown one is refused with the list of types that are accepted.
        // ------------------------------------------------------------------
        for ((title, value) in PptPaginator.pageTypeMarks(markdown)) {
            // An unknown type is reported once and skips the kind match below. A known value with
            // no branch in the when adds nothing.
            if (value !in PptPaginator.PAGE_TYPES) {
                bad += "「%s」这一节标的页型「%s」工具不认。能用的是：%s。"
                    .format(title, value, PptPaginator.PAGE_TYPES.joinToString("、"))
                continue
            }
            when (value) {
                "图文卡片" -> if (slides.none { it.kind == PptLayouts.Kind.PHOTO_CARDS && it.title == title }) bad +=
                    "「%s」是图文卡片页，写了 %d 条。这种页只放两到四条带图的要点、不分组——请删减、拆页，或去掉 ### 组名。"
                        .format(title, markedSectionCount(slides, title))
                "时间线" -> if (slides.none { it.kind == PptLayouts.Kind.TIMELINE && it.title == title }) bad +=
                    "「%s」是时间线页，写了 %d 条。时间线放三到六个节点、不分组——请删减、合并或拆页。"
                        .format(title, markedSectionCount(slides, title))
                "流程" -> if (slides.none { it.kind == PptLayouts.Kind.PROCESS && it.title == title }) bad +=
                    "「%s」是流程页，写了 %d 条。流程放三到五步、不分组——请删减、合并或拆页。"
                        .format(title, markedSectionCount(slides, title))
                "对比" -> if (slides.none { it.kind == PptLayouts.Kind.COMPARE && it.title == title }) bad +=
                    "「%s」是对比页，要用 ### 分成两组、每组两到五条——请照这个写法改。".format(title)
                "四象限" -> if (slides.none { it.kind == PptLayouts.Kind.QUADRANT && it.title == title }) bad +=
                    "「%s」是四象限页，要用 ### 分成四组、每组一到三条——请照这个写法改。".format(title)
                "金字塔" -> if (slides.none { it.kind == PptLayouts.Kind.PYRAMID && it.title == title }) bad +=
                    "「%s」是金字塔页，写了 %d 条。金字塔放三到五层、不分组——请删减、合并或拆页。"
                        .format(title, markedSectionCount(slides, title))
                "组织架构" -> if (slides.none { it.kind == PptLayouts.Kind.ORG_CHART && it.title == title }) bad +=
                    "「%s」是组织架构页，要先写一条要点当总框，再用 ### 分成二到五个部门，每个部门下面零到四条——请照这个写法改。"
                        .format(title)
            }
        }

        // Oversized-number checks, slide by slide.
        for (slide in slides) bad += bigNumberBad(slide)

        // ------------------------------------------------------------------
        // No table row below the header may take more than half the body height.
        // ------------------------------------------------------------------
        for (slide in slides) {
            val t = slide.table ?: continue
            val colW = PptMeasure.tableColWidthsOf(slide)
            val rowH = PptMeasure.tableRowHeights(t, colW)
            // Integer halving. For example, a body height of 1001 gives a limit of 500.
            val inner = PptSlideWriter.bodyHeightOf(slide) / 2
            // drop(1) skips the header row, so ri + 1 numbers the data rows starting from 1.
            for ((ri, h) in rowH.drop(1).withIndex()) if (h > inner) bad +=
                "「%s」表格第 %d 行有一格字太多，一行就占掉大半页——请把那一格写短。"
                    .format(slide.title, ri + 1)
        }

        // Null means every check passed. Callers treat any non-null string as a blocking report.
        if (bad.isEmpty()) return null
        // At most twelve entries are listed. For example, 15 problems show 12 lines plus a note
        // that 3 more were not listed.
        val shown = bad.take(12)
        val sb = StringBuilder("这份文稿还有几处没有达到版面审美的标准，先改一改再出片：").append("\n\n")
        for (p in shown) sb.append("· ").append(p).append("\n")
        if (bad.size > shown.size) sb.append("· 另有 ")
            .append(bad.size - shown.size).append(" 处同类问题未逐条列出。\n")
        sb.append("\n").append("改完可以再预排一次看看，然后重新生成。")
        return sb.toString()
    }
}

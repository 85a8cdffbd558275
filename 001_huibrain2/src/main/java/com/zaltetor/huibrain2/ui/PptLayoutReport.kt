/*
 * Turns a markdown slide draft and its charts into two plain-text reports for the chat, and both
 * reports rest on the same pagination. build always returns the pre-layout receipt. verify returns
 * a list of rule breaks, or null when the draft passes. Both start from paginateForCheck, which
 * adds placeholder charts for unmatched [chart:] names so that pagination can place them. They
 * then walk the slides with measurements from PptSlideWriter and PptMeasure, and several checks
 * also rescan the raw markdown line by line, grouped by "## " headings. The object keeps no state
 * between calls.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.AssetSource
import java.util.IdentityHashMap
import com.zaltetor.huibrain2.core.log.FileLogger
import kotlin.math.max
import kotlin.math.min

/**
 * PPT pre-layout check: builds the plain-text report string shown in the chat, derived from the same
 * pagination the real PPT uses.
 */
object PptLayoutReport {
    /**
     * Closing sentence of the verify report; verify appends the same words as a literal at its
     * end.
     */
    const val VERIFY_TAIL = "改完可以再预排一次看看，然后重新生成。"

    /**
     * Assembles the receipt in a fixed order: page-count overview, chart notes, per-page details,
     * missing icons, team limits, agenda line count, over-long agenda entries, then a closing
     * reminder. Optional parts are skipped when empty, so a draft with nothing to flag still gets
     * the overview, the details and the closing line. With the default fresh of Int.MAX_VALUE no
     * chart index can reach it, so the reuse line never appears.
     */
    fun build(markdown: String, charts: List<ChartSpec> = emptyList(), fresh: Int = Int.MAX_VALUE): String {
        val slides = paginateForCheck(markdown, charts, fresh)
        val sb = StringBuilder()
        sb.append(overview(slides))
        // Pairs each chart marker name with the index of the real chart it matched, or with null.
        // Only the real charts are passed here, not the placeholders, so a non-null index is used
        // directly on charts below.
        val assigned = PptPaginator.chartAssignments(markdown, charts, fresh)
        // Chart markers in the draft that have no drawn chart yet
        val undrawn = assigned.filter { it.second == null }
            .map { "文稿里标了 [图表:%s]，但前面还没有画过这张图——请先把它画出来再生成。".format(it.first) }
        // One sentence for each slide flagged soloBigChart that also holds a chart.
        val solo = soloBigChartLines(slides)
        // Charts assigned from index `fresh` onward count as reused
        val reused = reusedChartsLine(assigned.mapNotNull { it.second }.filter { it >= fresh }.map { charts[it] })
        // Example: three real charts, fresh = 1 and assignments [("A",0),("B",2),("C",null)] give
        // one undrawn note for C and a reuse line naming charts[2]. A sits at index 0, below
        // fresh, and adds nothing.
        val notes = undrawn + solo + listOfNotNull(reused)
        if (notes.isNotEmpty()) {
            sb.append("\n\n").append(notes.joinToString("\n"))
        }
        sb.append("\n\n").append(details(slides))
        val iconMiss = iconMissingReport(slides)
        if (iconMiss.isNotEmpty()) {
            sb.append("\n\n").append(iconMiss)
        }
        val team = teamReport(slides, markdown)
        if (team.isNotEmpty()) {
            sb.append("\n\n").append(team)
        }
        val agendaLine = agendaLineCount(slides)
        if (agendaLine.isNotEmpty()) {
            sb.append("\n\n").append(agendaLine)
        }
        // Appended after a single newline, so it sits directly under the agenda count line.
        val tooLong = agendaTooLong(slides)
        if (tooLong.isNotEmpty()) {
            sb.append("\n").append(tooLong)
        }
        sb.append("\n\n").append("本回执基于预排时的文稿，改过之后数字会变。")
        return sb.toString()
    }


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
        // Same pagination as build, so verify and the receipt describe identical slides.
        val slides = paginateForCheck(markdown, charts, fresh)
        val bad = mutableListOf<String>()
        // unmatchedChartMarks is a separate query from build's chartAssignments, but it produces
        // the same undrawn-chart sentence.
        PptPaginator.unmatchedChartMarks(markdown, charts, fresh).forEach { name ->
            bad += "文稿里标了 [图表:%s]，但前面还没有画过这张图——请先把它画出来再生成。".format(name)
        }

        // With no AssetSource all three values are empty, which turns off the icon-library check
        // below and the avatar-library check inside teamBlocks.
        val avatarNames = assets?.let(PptAvatars::names).orEmpty()
        val iconNames = assets?.let(PptIcons::names).orEmpty()
        val avatarRange = assets?.let(PptAvatars::rangeText).orEmpty()

        // Per section, the number of pages that have room for a content image.
        val fillPagesPerSection = fillPageCountBySection(slides)

        // Checks that read the whole draft rather than one slide at a time: the ending sentence
        // and the team-line format.
        run {
            // 收尾一句话不超过 44 字。
            val last = slides.lastOrNull { it.kind == PptLayouts.Kind.ENDING }
            // Only the last ENDING slide is checked. Length counts the trimmed string's chars, so
            // 45 is reported and 44 passes.
            if (last != null) {
                val n = last.subTitle.trim().length
                if (n > 44)
                    bad += "结尾页那句话有 %d 个字，超过了 %d 字的上限。它是最后一章的金句——请改短一点。"
                        .format(n, 44)
            }

            // teamFormatBlocks works on the raw markdown, not on slides, and adds one sentence per
            // member line it cannot parse.
            bad += teamFormatBlocks(markdown)
        }

        for (s in slides) {
            // Each bullet once, whether it sits on the slide or inside a group.
            val seen = IdentityHashMap<PptPaginator.Bullet, Boolean>()
            // The index i in the messages below is the position in this deduplicated list: slide
            // bullets first, then each group's bullets in order.
            val all = (s.bullets + s.dimensions.flatMap { it.bullets })
                .filter { seen.put(it, true) == null }
            // Picks the icon message wording: on grouped slides the icon belongs on the ### group
            // line instead of on the item.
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
            // A group-name icon is reported only when PptSlideWriter.dimIconShows says the slide
            // does not draw group icons; the number shown is the group's position counted from 1.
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
            // Same identity-based dedup as above, so one Bullet object listed both on the slide
            // and in a group is checked once, while two distinct bullets with equal text are both
            // checked. Unlike the placement loop above, this loop also runs on photo-card and
            // new-kind slides.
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
            // Only TEAM slides are checked. An empty avatarNames list skips the library check
            // inside teamBlocks, but intro length and repeated avatars are still checked.
            bad += teamBlocks(s, avatarNames, avatarRange)
        }

        // ------------------------------------------------------------------
        // Every slide except cover, ending, team, agenda and section pages needs a
        // punchline.
        // ------------------------------------------------------------------
        for (s in slides) {
            val exempt = s.kind == PptLayouts.Kind.COVER || s.kind == PptLayouts.Kind.ENDING
                || s.kind == PptLayouts.Kind.TEAM || s.kind == PptLayouts.Kind.AGENDA
                || s.kind == PptLayouts.Kind.AGENDA_TWO_COL || s.kind == PptLayouts.Kind.AGENDA_TIGHT
                || s.kind == PptLayouts.Kind.SECTION
            // isBlank means a punchline made only of spaces counts as missing.
            if (!exempt && s.punchline.isBlank())
                bad += "「%s」这一页没有页底金句，除封面、封底、目录页和核心成员页外每页都要写一句 » 开头的落点。".format(s.title)
        }

        // ------------------------------------------------------------------
        // Content-image marks against the pages that have room for them.
        // ------------------------------------------------------------------
        val markedByTitle = sectionFillCounts(markdown).toMap()
        // A section with pages that have room, but no mark at all.
        for ((title, room) in fillPagesPerSection) {
            // The lookup uses the exact string: pages are keyed by slide title and marks by the
            // text after "## ", so a section whose slides carry a different title finds 0 marks.
            // toMap keeps the last count when two headings share a name.
            if (room > 0 && (markedByTitle[title] ?: 0) == 0)
                bad += "「%s」这一章有 %d 页够格配内容图，你一张都没标 [内容图:]。".format(
                    title, room,
                )
        }
        // A content-image mark needs both its page number and its title.
        for (mark in badFillMarks(markdown)) {
            // badFillMarks returns each mark body whose parse failed, already trimmed.
            bad += "「[内容图:%s]」这个记号缺了页码或标题，工具不认。内容图要写成三段：".format(mark) +
                "[内容图:页码｜那一页的标题｜画什么]，前两段照预排回执上「【第 N 页】标题」抄下来就行。"
        }
        // More marks in a section than it has pages with room.
        for ((title, marks) in sectionFillCounts(markdown)) {
            // Example: a section with 2 pages that have room and 3 marks is reported as room 2,
            // marks 3. A section with no such page has room 0, so any mark there is reported.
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
            // A new-kind slide gets only the slot-overflow and no-marks checks. continue skips
            // everything further down for it, including the body-height test.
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
            // Photo-card geometry is tested before plain card geometry, and both blocks end in
            // continue, so one slide never runs both card checks.
            if (photo != null) {
                for ((ci, b) in slide.bullets.withIndex()) {
                    val m = PptSlideWriter.measureCard(b, photo.card, false, false)
                    if (m.overflow) bad +=
                        "第 ${i + 1} 页「${slide.title}」第 ${ci + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                            "按第一条判定为内容溢出，须精简。"
                    // Each card is judged on its own, so a single card can add up to three
                    // sentences: overflow, missing picture and stray icon.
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
                // Each bullet is one card, measured against the page's shared geometry g.
                val ms = slide.bullets.map { PptSlideWriter.measureCard(it, g) }
                ms.forEachIndexed { ci, m ->
                    if (m.overflow) bad +=
                        "第 ${i + 1} 页「${slide.title}」第 ${ci + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                            "按第一条判定为内容溢出，须精简。"
                }
                val enough = enoughCount(ms)
                // Example: with 5 cards and 3 of them at ≥30% blank, 3×2 = 6 > 5, so an image is
                // expected. With 2 of 4, 4 > 4 is false, so an existing mark is reported as
                // unwanted.
                val should = shouldHaveImage(enough, g.count)
                // An [img:] hint on any one card counts the whole page as marked.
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
                // Geometry entries whose group or card index has no matching bullet are skipped
                // instead of failing.
                val b = slide.dimensions.getOrNull(dc.dimIndex)
                    ?.bullets?.getOrNull(dc.cardIndex) ?: continue
                val m = PptSlideWriter.measureCard(b, dc.asCard, false)
                if (m.overflow) bad +=
                    "第 ${i + 1} 页「${slide.title}」\"${dc.dimName}\"组第 ${dc.cardIndex + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                        "按第一条判定为内容溢出，须精简。"
            }
            // summaryCardsOf yields (bullet, geometry) pairs, measured the same way as the group
            // cards.
            for ((ci, p) in PptSlideWriter.summaryCardsOf(slide).withIndex()) {
                val m = PptSlideWriter.measureCard(p.first, p.second, false)
                if (m.overflow) bad +=
                    "第 ${i + 1} 页「${slide.title}」第 ${ci + 1} 张卡已占 ${pct(m.usedRatio)}，" +
                        "按第一条判定为内容溢出，须精简。"
            }
            // Any other slide has no use for an [img:] mark.
            if (slide.bullets.any { it.imgHint != null }) {
                // The order of branches decides the wording: groups before table before summary. A
                // slide that holds a chart or has a picture-type kind ends in the chart branch,
                // and the empty string marks an ordinary bullet slide.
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
                // An ordinary bullet slide in a section marked 图文卡片 is let through; every other
                // case adds exactly one sentence.
                if (kind.isEmpty() && slide.title in photoMarked) {
                    // 标了图文卡片页型的一节，本来就该配图。
                } else if (kind.isNotEmpty()) bad +=
                    "第 ${i + 1} 页「${slide.title}」是$kind，这类页不配卡图，请把 [img:] 去掉。"
                else bad +=
                    "第 ${i + 1} 页「${slide.title}」标了 [img:]，但它是普通要点页，排不成并排卡片页（一页最多五张卡），这张图用不上——要么精简到五条以内并各带一句支撑句，要么把 [img:] 去掉。"
            }

            // 正文占到 98% 即按溢出或重叠报。
            val bodyH = PptSlideWriter.bodyHeightOf(slide)
            // otherPageUsedH returns null for kinds it does not measure, and that skips this test.
            // Example: used 5,940,000 against a body of 6,000,000 gives 0.99, which is reported.
            val used = if (bodyH <= 0L) null else otherPageUsedH(slide, bodyH)
            if (used != null && bodyH > 0L) {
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
            // A section with no number lines is skipped. Counts below METRICS_MIN or above
            // METRICS_MAX each add one sentence.
            if (marks != 0 && marks !in PptPaginator.METRICS_MIN..PptPaginator.METRICS_MAX) bad +=
                "「%s」这一节写了 %d 行\"数字 | 说明\"。一排指标卡要三到五个——少了请改写成要点，多了请拆成两节或删掉几行。"
                    .format(title, marks)
        }
        // ------------------------------------------------------------------
        // Page-type marks: a known type must come out as its kind of slide; an
        // unknown one is refused with the list of types that are accepted.
        // ------------------------------------------------------------------
        for ((title, value) in PptPaginator.pageTypeMarks(markdown)) {
            // An unknown type name adds the refusal, which lists every accepted type, and skips
            // the per-type check.
            if (value !in PptPaginator.PAGE_TYPES) {
                bad += "「%s」这一节标的页型「%s」工具不认。能用的是：%s。"
                    .format(title, value, PptPaginator.PAGE_TYPES.joinToString("、"))
                continue
            }
            // A known type passes only when some slide of the matching kind has exactly this
            // title. Otherwise most messages quote the item count that markedSectionCount takes
            // over all slides with that title.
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
            // Row heights are computed from the same column widths the table is drawn with.
            val t = slide.table ?: continue
            val colW = PptMeasure.tableColWidthsOf(slide)
            val rowH = PptMeasure.tableRowHeights(t, colW)
            // The limit is half the body height, using integer division.
            val inner = PptSlideWriter.bodyHeightOf(slide) / 2
            // drop(1) skips the header row, so ri + 1 numbers the body rows from 1.
            for ((ri, h) in rowH.drop(1).withIndex()) if (h > inner) bad +=
                "「%s」表格第 %d 行有一格字太多，一行就占掉大半页——请把那一格写短。"
                    .format(slide.title, ri + 1)
        }

        // Example: 15 sentences show the first 12 in the order they were added, then a line
        // counting the 3 left out.
        if (bad.isEmpty()) return null
        val shown = bad.take(12)
        val sb = StringBuilder("这份文稿还有几处没有达到版面审美的标准，先改一改再出片：").append("\n\n")
        for (p in shown) sb.append("· ").append(p).append("\n")
        if (bad.size > shown.size) sb.append("· 另有 ")
            .append(bad.size - shown.size).append(" 处同类问题未逐条列出。\n")
        sb.append("\n").append("改完可以再预排一次看看，然后重新生成。")
        return sb.toString()
    }


    // 一个图表含过多数据点 → 它在和别的图同一页时画窄了看不清 → 给它排独立一整页版式。
    // 每张这样的图（soloBigChart）各写一句说明。
    fun soloBigChartLines(slides: List<PptPaginator.Slide>): List<String> =
        slides.filter { it.soloBigChart && it.chart != null }.map {
            // The filter above kept only slides with a chart, so this non-null assertion holds.
            val c = it.chart!!
            "「%s」这一节的图表「%s」有 %d 个数据，和别的图挤在一页会看不清，已给它单独排了一页。"
                .format(it.title, c.title, PptPaginator.chartDataCount(c))
        }

    // 沿用了前面画好的图表：至少 1 张才给这条，否则返回 null。
    fun reusedChartsLine(reused: List<ChartSpec>): String? =
        if (reused.isEmpty()) null else
            "这份文件里有 %d 张图表沿用了前面画好的：%s。要改数据就重画那一张，同名的新图会替换旧的。"
                .format(reused.size, reused.joinToString("、") { it.title })

    /**
     * Paginates with the real charts followed by placeholders, and with every image mark paired
     * with an empty string. Clamping fresh to charts.size puts every placeholder at or after that
     * index. Example: 3 real charts with fresh left at Int.MAX_VALUE pass 3.
     */
    private fun paginateForCheck(
        markdown: String,
        charts: List<ChartSpec>,
        fresh: Int = Int.MAX_VALUE,
    ): List<PptPaginator.Slide> =
        PptPaginator.paginate(
            markdown,
            charts + chartPlaceholders(markdown, charts),
            PptPaginator.imageMarksOf(markdown).map { it.name to "" },
            minOf(fresh, charts.size),
        )

    // [chart:名] 没有同名（或标题包含该名）的真实图表时，补一个同名的占位图表，每个名字只补一次。
    private fun chartPlaceholders(markdown: String, real: List<ChartSpec>): List<ChartSpec> {
        // A draft with no chart marks returns at once without looking at the real charts.
        val names = chartMarkNames(markdown).ifEmpty { return emptyList() }
        val out = ArrayList<ChartSpec>()
        for (name in names) {
            // A real chart covers a name when its trimmed title equals the name or its title
            // contains it, so a chart titled 年度销量 covers [chart:销量].
            val fulfilled = real.any { it.title.trim() == name || it.title.contains(name) }
            if (fulfilled) continue
            if (out.any { it.title == name }) continue
            // The placeholder is a column chart named after the mark, holding one item with value
            // 0.0.
            out += ChartSpec(ChartSpec.Type.COLUMN, name, listOf(ChartSpec.Item("占位", 0.0)))
        }
        return out
    }

    // [chart:名] 标记里的名字列表。
    private fun chartMarkNames(markdown: String): List<String> {
        // Matches [chart] or [chart:name] with an ASCII or full-width colon, ignoring case. For
        // example [Chart：销量] yields 销量, while a bare [chart] yields an empty group and is dropped.
        val re = Regex("${Regex.escape("[chart")}(?:[:：]([^\\]]*))?\\]", RegexOption.IGNORE_CASE)
        return re.findAll(markdown).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
    }

    // 全文体检总览：全篇几页、各种版式各几页。
    private fun overview(slides: List<PptPaginator.Slide>): String {
        // Each slide adds to exactly one counter. The when tests kinds first, so a timeline slide
        // that carries groups still counts as a timeline. TEAM has no branch of its own and falls
        // through to the table, group, card or plain tests.
        var cover = 0; var agenda = 0; var section = 0; var ending = 0; var card = 0
        var dim = 0; var table = 0; var picture = 0; var summary = 0; var plain = 0; var twoCol = 0
        var metrics = 0; var photo = 0; var timeline = 0; var process = 0; var compare = 0
        var quadrant = 0; var pyramid = 0; var org = 0
        for (s in slides) when {
            s.kind == PptLayouts.Kind.QUADRANT -> quadrant++
            s.kind == PptLayouts.Kind.PYRAMID -> pyramid++
            s.kind == PptLayouts.Kind.ORG_CHART -> org++
            s.kind == PptLayouts.Kind.TIMELINE -> timeline++
            s.kind == PptLayouts.Kind.PROCESS -> process++
            s.kind == PptLayouts.Kind.COMPARE -> compare++
            s.kind == PptLayouts.Kind.METRICS -> metrics++
            s.kind == PptLayouts.Kind.PHOTO_CARDS -> photo++
            s.kind == PptLayouts.Kind.COVER -> cover++
            s.kind == PptLayouts.Kind.ENDING -> ending++
            s.kind == PptLayouts.Kind.SECTION -> section++
            s.kind == PptLayouts.Kind.AGENDA || s.kind == PptLayouts.Kind.AGENDA_TWO_COL ||
                s.kind == PptLayouts.Kind.AGENDA_TIGHT -> agenda++
            s.kind == PptLayouts.Kind.SUMMARY -> summary++
            s.kind == PptLayouts.Kind.TWO_COL -> twoCol++
            s.kind == PptLayouts.Kind.PICTURE || s.kind == PptLayouts.Kind.TEXT_PIC ||
                s.kind == PptLayouts.Kind.MULTI_CHART -> picture++
            s.table != null -> table++
            s.dimensions.isNotEmpty() -> dim++
            PptSlideWriter.cardGeometryOf(s) != null -> card++
            else -> plain++
        }
        // Content pages are every counter except cover, agenda, section and ending, so the five
        // figures on the second line add up to the total page count.
        val content = card + dim + table + picture + summary + plain + twoCol + metrics + photo +
            timeline + process + compare + quadrant + pyramid + org
        return buildString {
            append("━━ 全篇 ").append(slides.size).append(" 页 ━━\n")
            append("封面 ").append(cover).append(" ／ 目录 ").append(agenda).append(" ／ 章节页 ")
                .append(section).append(" ／ 内容页 ").append(content).append(" ／ 结尾 ")
                .append(ending).append("\n")
            append("内容页里：并排卡片 ").append(card).append(" 页、维度分组 ").append(dim)
                .append(" 页、表格 ").append(table).append(" 页、图表与配图 ").append(picture)
                .append(" 页、执行摘要 ").append(summary).append(" 页、")
            append("指标卡 %d 页、图文卡片 %d 页".format(metrics, photo))
            append("、").append("时间线 %d 页、流程 %d 页、对比 %d 页".format(timeline, process, compare))
            append("、").append("四象限 %d 页、金字塔 %d 页、组织架构 %d 页".format(quadrant, pyramid, org))
            // Two-column slides are reported together with plain bullet slides.
            append("、普通要点 ").append(plain + twoCol).append(" 页")
        }
    }

    // 目录体检行：目录页总行数 + 末行（三空格之后的部分）的字数。非目录文档返回空串。
    private fun agendaLineCount(slides: List<PptPaginator.Slide>): String {
        val agenda = slides.filter { isAgenda(it) }
        if (agenda.isEmpty()) return ""
        // Rows add up across all agenda slides; the name length comes from the last bullet of the
        // last agenda slide.
        val rows = agenda.sumOf { it.bullets.size }
        val lastBullet = agenda.last().bullets.lastOrNull()?.text.orEmpty()
        // Example: 03   市场分析 has its separator at 2, so the name is 市场分析, 4 chars. A separator at
        // position 0, or none at all, keeps the whole text.
        val sep = lastBullet.indexOf("   ")
        val lastName = if (sep > 0) lastBullet.substring(sep + 3) else lastBullet
        return "目录总共 $rows 行，末行总计 ${lastName.trim().length} 个字。"
    }

    // 每章（## 标题）里出现了几处素材标记；### 子标题不另开一章，其内容计入当前章。
    private fun sectionImageCounts(markdown: String): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        var current: String? = null
        var n = 0
        // Lines before the first "## " belong to no section and are not counted; each new heading
        // closes the previous section's count.
        for (line in markdown.lines().map { it.trim() }) {
            when {
                line.startsWith("## ") -> {
                    current?.let { out += it to n }
                    current = line.removePrefix("## ").trim(); n = 0
                }
                // Counts occurrences: a line holding one prefix twice splits into three parts and
                // adds 2.
                current != null ->
                    n += PptPaginator.sectionArtPrefixes().sumOf { line.split(it).size - 1 }
            }
        }
        current?.let { out += it to n }
        return out
    }

    /** 各页正文区填充率（宽÷高），key 为 PptPaginator.fillKey(页码, 标题)。 */
    fun fillRatios(markdown: String, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): Map<String, Float> {
        // Unlike paginateForCheck, this passes the charts and fresh as given and no image marks.
        val slides = PptPaginator.paginate(markdown, charts, emptyList(), fresh)
        val out = LinkedHashMap<String, Float>()
        slides.forEachIndexed { i, s ->
            val rect = PptSlideWriter.fillAreaOf(s) ?: return@forEachIndexed
            // Slides without a fill area, or with zero height, get no entry. Example: 4,572,000 by
            // 2,286,000 stores 2.0. LinkedHashMap keeps the entries in page order.
            if (rect.cy > 0L) out[PptPaginator.fillKey(i + 1, s.title)] = rect.cx.toFloat() / rect.cy
        }
        return out
    }

    /**
     * 版式这面的提示：填空标记、核心团队、没配图标的小标题。
     *
     * 只报难处，记一句给学生，不替学生删改。
     */

    /** 标记前缀（如「[内容图」）按字面进正则。 */
    private fun fillPrefix(p: String): String = Regex.escape(p)

    /** 报告里点名一条要点、一个组名。 */
    private fun bulletLabel(b: PptPaginator.Bullet): String = "「${b.text}」"
    private fun dimensionLabel(d: PptPaginator.Dimension): String = "「${d.name}」"

    /** 填空标记里解析不出来的正文（去掉首尾空白），逐个列出。 */
    private fun badFillMarks(markdown: String): List<String> {
        val out = mutableListOf<String>()
        // One alternation of all fill prefixes, then an ASCII or full-width colon and the body up
        // to the next ]. The scan runs line by line, so a mark broken over two lines is never
        // matched.
        val re = Regex(
            "(?:" + PptPaginator.fillPrefixes().joinToString("|") { fillPrefix(it) } + ")[:：]([^\\]]*)\\]",
            RegexOption.IGNORE_CASE,
        )
        for (raw in markdown.lines()) {
            for (m in re.findAll(raw)) {
                val body = m.groupValues[1]
                // Only bodies that parseFillMark rejects are collected.
                if (PptPaginator.parseFillMark(body) == null) {
                    out.add(body.trim())
                }
            }
        }
        return out
    }

    /** 输稿里每节（`## ` 标题）的填空标记数，从原 md 文本扫。 */
    private fun sectionFillCounts(markdown: String): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        var title: String? = null
        var n = 0
        for (raw in markdown.lines()) {
            val line = raw.trim()
            if (line.startsWith("## ")) {
                // Closes out the previous section before the new one starts; the same call after the
                // loop closes the last.
                title?.let { out.add(it to n) }
                title = line.removePrefix("## ").trim()
                n = 0
                continue
            }
            // Text above the first heading is ignored.
            if (title == null) continue
            // Each occurrence of any prefix adds one; splitting on a prefix found twice gives
            // three parts.
            n += PptPaginator.fillPrefixes().sumOf { line.split(it).size - 1 }
        }
        title?.let { out.add(it to n) }
        return out
    }

    /** 每节出了几张带填空区的页，按页标题计。 */
    private fun fillPageCountBySection(slides: List<PptPaginator.Slide>): Map<String, Int> {
        // Slides that continue a section share its title, so a section paginated onto two pages
        // with fill areas counts 2 under that title.
        val out = linkedMapOf<String, Int>()
        for (s in slides) {
            if (PptSlideWriter.fillAreaOf(s) != null) {
                out[s.title] = (out[s.title] ?: 0) + 1
            }
        }
        return out
    }

    /** 核心团队这一页的问题：头像不在库里、介绍超字、同页头像重复，各记一句。 */
    private fun teamBlocks(
        s: PptPaginator.Slide,
        known: List<String>,
        rangeText: String,
    ): List<String> {
        val out = mutableListOf<String>()
        // 成员标的头像不在头像库里，记一句。
        if (known.isNotEmpty()) {
            s.members.forEach { m ->
                if (m.avatar.isNotBlank() && m.avatar !in known) {
                    out.add("核心团队里「${m.name}」标的头像「${m.avatar}」在头像库里没有。可用的是：$rangeText——请换一款。")
                }
            }
        } else if (known.isNotEmpty()) {
            // 只记日志，不进报告
            s.members.forEach { m ->
                if (m.avatar.isNotBlank() && m.avatar !in known) {
                    FileLogger.w("PptLayoutReport", "头像款名库里没有：${m.avatar}（${m.name}）——开关未开，本版不挡")
                }
            }
        }
        // Example: 4 members give a cap of 48, so a 50-char intro is reported with the member's
        // position counted from 1.
        val cap = teamIntroCap(s.members.size)
        s.members.forEachIndexed { i, m ->
            if (m.intro.length > cap) {
                out.add("核心团队第 ${i + 1} 位「${m.name}」的介绍有 ${m.intro.length} 个字，这一页每人最多 $cap 字——请改短。")
            }
        }
        val used = linkedMapOf<String, String>() // avatar 名 → 第一个用它的人
        s.members.forEach { m ->
            if (m.avatar.isNotBlank()) {
                val first = used[m.avatar]
                // Each later member who reuses an avatar is paired with its first user: if A, B
                // and C all use one avatar, the report names A with B and A with C.
                if (first != null) {
                    out.add("核心团队里「$first」和「${m.name}」用了同一款头像。同一页请每人用不同的一款。")
                } else {
                    used[m.avatar] = m.name
                }
            }
        }
        return out
    }

    /** 按这一页的人数给出每人介绍的字数上限。 */
    private fun teamIntroCap(n: Int): Int = when (n) {
        // Caps fall as the member count rises. One member, or seven or more, use the fallback of
        // 24.
        2 -> 128
        3 -> 76
        4 -> 48
        5, 6 -> 38
        else -> 24
    }

    /** 核心团队页的人数与每人介绍的字数上限，以及一节写了超过 8 位时的提醒。 */
    private fun teamReport(slides: List<PptPaginator.Slide>, markdown: String): String {
        val out = mutableListOf<String>()
        slides.forEach { s ->
            if (s.kind == PptLayouts.Kind.TEAM) {
                // One line per TEAM slide, using the cap for that slide's member count.
                out.add("核心团队这一页 ${s.members.size} 位，每人的介绍最多 ${teamIntroCap(s.members.size)} 字。")
            }
        }
        // Counts come from the raw draft, so a section written with more than TEAM_MAX members is
        // reported together with the n - TEAM_MAX members left off.
        teamWrittenCounts(markdown).forEach { n ->
            if (n > PptPaginator.TEAM_MAX) {
                out.add("核心团队这一页写了 $n 位，一页最多放 8 位——后面 ${n - PptPaginator.TEAM_MAX} 位没有放上去，请自己挑出最要紧的 8 位。")
            }
        }
        return out.joinToString("\n")
    }

    /** 输稿里每个团队节按格式写出的成员行数。 */
    private fun teamWrittenCounts(markdown: String): List<Int> {
        val out = mutableListOf<Int>()
        var inTeam = false
        var n = 0
        for (raw in markdown.lines()) {
            val line = raw.trim()
            // Each heading closes any team section in progress, and its title decides whether the
            // lines that follow belong to a team section.
            if (line.startsWith("## ")) {
                if (inTeam) out.add(n)
                inTeam = PptPaginator.isTeamTitle(line.removePrefix("## ").trim())
                n = 0
                continue
            }
            // Only dash lines that parseMember accepts are counted.
            if (inTeam && line.startsWith("-") && PptPaginator.parseMember(line) != null) n++
        }
        if (inTeam) out.add(n)
        return out
    }

    /** 团队节里没按格式写、解析不出成员的行，逐行报出。 */
    private fun teamFormatBlocks(markdown: String): List<String> {
        val out = mutableListOf<String>()
        var inTeam = false
        var no = 0
        for (raw in markdown.lines()) {
            val line = raw.trim()
            if (line.startsWith("## ")) {
                inTeam = PptPaginator.isTeamTitle(line.removePrefix("## ").trim())
                no = 0
                continue
            }
            if (inTeam && line.startsWith("-")) {
                // no counts every dash line, parsable or not, so the reported row number is the
                // line's position among the section's dash lines.
                no++
                if (PptPaginator.parseMember(line) == null) {
                    val text = line.removePrefix("-").trim()
                    out.add("核心团队这一节第 $no 行「$text」没按格式写——每位要写成：姓名｜职务｜背景与专长，用竖线隔开。请改这一行。")
                }
            }
        }
        return out
    }

    /**
     * 没配图标的小标题。
     * 分了组的页，组名也逐个验——图标写在 `### 组名` 那一行，写进组里的条目不算。
     */
    private fun iconMissingReport(slides: List<PptPaginator.Slide>): String {
        val out = mutableListOf<String>()
        for (s in slides) {
            // Identity dedup, as in verify, so a Bullet listed both on the slide and in a group
            // counts once.
            val seen = IdentityHashMap<PptPaginator.Bullet, Boolean>()
            val allBullets = s.bullets + s.dimensions.flatMap { it.bullets }
            val unique = allBullets.filter { seen.put(it, true) == null }
            val able = unique.filter { PptSlideWriter.iconShowsOn(s, it) } // 只数画得出图标的
            // Group names count only on slides that draw group icons.
            val dims = if (PptSlideWriter.dimIconShows(s)) s.dimensions else emptyList()
            val dimMiss = dims.filter { it.iconName.isNullOrBlank() }
            // Slides where no line can carry an icon are skipped entirely.
            if (able.isEmpty() && dims.isEmpty()) continue
            val miss = able.filter { it.iconName.isNullOrBlank() }
            if (miss.isNotEmpty() || dimMiss.isNotEmpty()) {
                if (miss.isNotEmpty()) {
                    // The count given covers every icon-capable line, bullets and groups together,
                    // but only the bullets still missing an icon are named.
                    out.add("这一页有 ${able.size + dims.size} 条小标题，其中${miss.joinToString("") { b -> bulletLabel(b) }}还没配图标。")
                }
                if (dimMiss.isNotEmpty()) {
                    out.add("这一页分了组，${dimMiss.joinToString("") { d -> dimensionLabel(d) }}这几个组名还没配图标——图标要写在 ### 组名 那一行的末尾，不是写在组里的条目上。")
                }
            }
        }
        return out.joinToString("\n")
    }

    // Builds the plain-text layout reports for slides: agenda length warnings, the details list
    // of pages that need attention, big-number checks, and per-page overflow and blank-space notes.

    private fun isAgenda(s: PptPaginator.Slide): Boolean =
        s.kind == PptLayouts.Kind.AGENDA || s.kind == PptLayouts.Kind.AGENDA_TWO_COL || s.kind == PptLayouts.Kind.AGENDA_TIGHT

    private fun agendaTooLong(slides: List<PptPaginator.Slide>): String {
        val out = ArrayList<String>()
        for (s in slides) {
            if (!isAgenda(s)) continue
            for (b in s.bullets) {
                // Each entry is split at the first run of three spaces into number and name;
                // entries without it, or starting with it, are skipped.
                val sep = b.text.indexOf("   ")
                if (sep <= 0) continue
                val num = b.text.substring(0, sep).trim()
                val chars = b.text.substring(sep + 3).trim()
                if (chars.length > PptPaginator.AGENDA_TITLE_MAX) {
                    out.add("目录第 $num 条「$chars」${chars.length} 字，超过 15 字，建议改短。")
                }
            }
        }
        return if (out.isEmpty()) "" else out.joinToString("\n")
    }

    /**
     * Example: 20 slides, 14 of them with a detail block, list the first 12, count the other 2 as
     * skipped and count the 6 null ones as quiet.
     */
    private fun details(slides: List<PptPaginator.Slide>): String {
        val shown = ArrayList<String>()
        var skipped = 0
        var quiet = 0
        for ((i, s) in slides.withIndex()) {
            val block = pageDetail(i + 1, s)
            when {
                block == null -> quiet++
                // At most 12 pages are listed in full; the rest are only counted.
                shown.size < 12 -> shown.add(block)
                else -> skipped++
            }
        }
        return buildString {
            append("━━ 要你过目的页 ━━\n\n")
            if (shown.isEmpty()) append("没有需要处理的页。\n") else append(shown.joinToString("\n"))
            append("\n━━ 其余 ━━\n")
            append("另 $quiet 页（封面、章节页、目录、结尾等）无需处理。")
            if (skipped > 0) append("\n另有 $skipped 页情况类似，未逐页列出。")
        }
    }

    /**
     * Only METRICS slides, and SUMMARY slides that have numbers, are measured; every other kind
     * returns an empty list from inside the when.
     */
    private fun bigNumberBad(s: PptPaginator.Slide): List<String> {
        val nums = s.numbers.map { it.value }
        val w = when {
            s.kind == PptLayouts.Kind.METRICS -> PptMeasure.metricsNumberW(s)
            s.kind == PptLayouts.Kind.SUMMARY && nums.isNotEmpty() -> PptMeasure.summaryNumberW(nums.size)
            else -> return emptyList()
        }
        // bigNumberOverflows gives 0-based indexes into nums, which the message shows counted from
        // 1.
        return PptMeasure.bigNumberOverflows(nums, w).map { i ->
            val v = nums[i]
            val unit = PptMeasure.splitNumber(v).unit
            // The wording depends on splitNumber: a number with no unit is told to switch to a
            // larger unit, and one with a unit to move the unit into the caption below it.
            val tip = if (unit.isEmpty()) "「%s」第 %d 个数字「%s」太长，这一排放不下——请换成更大的单位，比如“万”“亿”。"
                      else "「%s」第 %d 个数字「%s」太长，这一排放不下——请把单位挪进下面的说明里。"
            tip.format(s.title, i + 1, v)
        }
    }

    /**
     * The first case that applies decides the block: big-number problems, then new kinds (silent
     * unless a slot overflows), then card pages, then the body-height test. Slides with no body
     * height, or with no measured height, return null and are counted as quiet in details.
     */
    private fun pageDetail(no: Int, s: PptPaginator.Slide): String? {
        bigNumberBad(s).takeIf { it.isNotEmpty() }?.let { rows ->
            return buildString {
                append("【第 $no 页】${s.title}　⚠ 对照第一条\n")
                rows.forEach { append(it).append("\n") }
            }
        }
        newKindWords(s)?.let { nk ->
            val over = newKindOverflows(s)
            if (over.isEmpty()) return null
            return buildString {
                append("【第 $no 页】${s.title}　⚠ 对照第一条\n")
                over.forEach { (unit, r) ->
                    append("第 %d 页「%s」第 %d 个%s的字放不下（已占 %s），按第一条判定为内容溢出，须精简。"
                        .format(no, s.title, unit, nk.second, pct(r))).append("\n")
                }
            }
        }
        PptSlideWriter.cardGeometryOf(s)?.let { g ->
            return cardPageDetail(no, s, g)
        }
        val bodyH = PptSlideWriter.bodyHeightOf(s)
        if (bodyH <= 0L) return null

        val used = otherPageUsedH(s, bodyH) ?: return null
        val hole = (bodyH - used).coerceAtLeast(0L)
        val usedR = used.toFloat() / bodyH
        val holeR = hole.toFloat() / bodyH

        // Same 98% threshold that verify uses.
        if (usedR >= 0.98f) {
            return buildString {
                append("【第 $no 页】${s.title}　⚠ 对照第一条\n")
                append("${kindName(s)}，内容已占 ${pct(usedR)}，判定为内容溢出或重叠，必须精简。\n")
            }
        }
        // A page under the threshold that has a fill area gets its size in inches and a ready
        // [内容图:] line built from this page number and title, in the three-part form the verify
        // message asks for.
        if (canFillNow(s)) {
            val fillArea = PptSlideWriter.fillAreaOf(s)
            val hasFill = fillArea != null
            return buildString {
                append("【第 $no 页】${s.title}")
                if (hasFill) {
                    fillArea.let {
                        append("　有宽 %s″、高 %s″ 的空地，必须配图片 1 张。".format(inch(it.cx), inch(it.cy))).append("\n")
                    }
                    append("　照这个写就行：[内容图:%d｜%s｜这一页要画的画面]".format(no, s.title)).append("\n")
                }
            }
        }
        return null
    }

    private fun canFillNow(s: PptPaginator.Slide): Boolean =
        PptSlideWriter.fillAreaOf(s) != null

    /**
     * The header cites rule one when any card overflows and rule four otherwise. Card width comes
     * from the geometry, and characters per line come from the first card's measure.
     */
    private fun cardPageDetail(no: Int, s: PptPaginator.Slide, g: PptMeasure.CardGeom): String {
        val ms = s.bullets.map { PptSlideWriter.measureCard(it, g) }
        val overflow = ms.any { it.overflow }
        val enough = enoughCount(ms)
        val wantFig = shouldHaveImage(enough, g.count)
        return buildString {
            append("【第 $no 页】${s.title}　⚠ 对照第${if (overflow) "一" else "四"}条\n")
            append("${g.count} 张并排卡片，形状一致，卡宽 ${inch(g.cardW)} 英寸（一行放 ${ms.first().charsPerLine} 个字）\n")
            append(bar(ms))
            ms.forEachIndexed { i, m ->
                append("· 卡${i + 1}")
                append(" 标题 ${m.titleChars} 字")
                append(" ＋ 支撑 ${m.supportChars} 字（${m.supportLines} 行）")
                append("  用掉 ${pct(m.usedRatio)}")
                append("  空 ${pct(m.blankRatio)}")
                if (m.overflow) append("  ⚠ 已超 ${pct(0.98f)}，判定溢出")
                append("\n")
            }
            if (overflow) append("→ 有卡片已达溢出线，须精简字数。\n")
            if (wantFig) {
                // The card with the least blank space sets the shared image height.
                val lowest = ms.minByOrNull { it.blankRatio }
                append("→ $enough 张卡空白达 ${pct(0.30f)} 以上（过半），这一页要配图。\n")
                // Example: blanks of 45%, 40% and 20% on 3 cards: 2 reach 30%, 4 > 3, so an image
                // is wanted, and the 20% card is named as the limit.
                if (lowest != null && lowest.blankRatio < 0.30f) {
                    append("→ 最小的那张只空 ${pct(lowest.blankRatio)}，按短板定律，全页图高将取它。若要图大一些，把那张的字精简到与其余几张相当。\n")
                } else if (lowest != null) {
                    append("→ 按短板定律，全页图高统一取 ${pct(lowest.blankRatio)}。\n")
                }
            } else if (!overflow) {
                append("→ 空白达 ${pct(0.30f)} 的卡片不过半，这一页可不配图。\n")
            }
        }
    }

    /**
     * PPT 排版审计报告：把每页的内容与排版几何写成可读的纯文字。
     */

    /** 6 档渲染成的“三色柱”：▓标题 █支撑 空白=还空着，上→下。 */
    private fun bar(ms: List<PptSlideWriter.CardMeasure>): String {
        val n = ms.size

        // 每卡：used 档里，标题 : 说明 按“行数”分带（标题行高偏大，行列近似按行数；误差仅影响档位分配）。
        val cells = ms.map { m ->
            val u = Math.round(m.usedRatio * 6).coerceIn(1, 6) // 至少亮 1 档，不让卡片看着“空”
            // Title and support split the lit cells by line count, with the title given one extra
            // line. Example: usedRatio 0.5 lights 3 cells; titleLines 1 and supportLines 2 give t
            // = 2 and s = 4, so title cells = round(1.5) = 2, body 1, blank 3.
            val t = m.titleLines + 1
            val s = t + m.supportLines
            val tl = if (s <= 0) u else Math.round(u * t.toFloat() / s).coerceIn(1, u)
            Triple(tl, u - tl, 6 - u) // titleCells, bodyCells, blankCells
        }

        val sb = StringBuilder()
        sb.append(line("┌", "┬", "┐", n)).append('\n')
        // Six rows are drawn top to bottom: title cells first, then support, then blank.
        for (r in 0 until 6) {
            sb.append("│")
            for ((tl, bd, _) in cells) {
                val ch = when {
                    r < tl -> "▓".repeat(4)
                    r < tl + bd -> "█".repeat(4)
                    else -> "　".repeat(4)
                }
                sb.append(" ").append(ch).append(" │")
            }
            sb.append('\n')
        }
        sb.append("│")
        // padPct keeps one-digit percents as wide as two-digit ones, so the columns stay aligned.
        for (m in ms) sb.append(" 空").append(padPct(m.blankRatio)).append(" │")
        sb.append('\n')
        sb.append(line("└", "┴", "┘", n)).append('\n')
        sb.append("（▓＝标题　█＝支撑说明　空白＝还空着）\n")
        return sb.toString()
    }

    /** 一条 n 格的横框线：左角 + 格间接头 + 右角，每格 6 个横线。 */
    private fun line(l: String, m: String, r: String, n: Int): String {
        // Example: n = 3 gives ┌, then three runs of six ─ joined by ┬, then ┐.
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
        // Also used throughout as the new-kind test: a non-null result means the slide is one of
        // these six kinds.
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
        // ORG_CHART pairs come straight from PptMeasure.orgColumnRatios, with no threshold applied
        // here and the index-0 entry removed. Other kinds keep slots at 0.98 and above, numbered
        // from 1. Example: [0.5, 0.99, 1.2] gives (2, 0.99) and (3, 1.2).
        return if (s.kind == PptLayouts.Kind.ORG_CHART) {
            // 序号 0 的列不计入
            PptMeasure.orgColumnRatios(s).filter { (i) -> i != 0 }
        } else {
            newKindRatios(s).mapIndexedNotNull { i, r -> (i + 1).takeIf { r >= 0.98f }?.let { (it to r) } }
        }
    }

    /** 新 kind 各格/卡的用量序列。 */
    private fun newKindRatios(s: PptPaginator.Slide): List<Float> = when (s.kind) {
        PptLayouts.Kind.TIMELINE -> PptMeasure.timelineUsedRatios(s)
        PptLayouts.Kind.PROCESS -> {
            // A process slide without geometry yields no ratios, so it never reports an overflow.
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
        // For kinds that return null, the callers skip the height-based overflow and fill checks.
        s.kind == PptLayouts.Kind.PICTURE || s.kind == PptLayouts.Kind.TEXT_PIC || s.kind == PptLayouts.Kind.SUMMARY -> null
        s.kind == PptLayouts.Kind.COVER || s.kind == PptLayouts.Kind.SECTION
            || s.kind == PptLayouts.Kind.ENDING -> null
        s.kind == PptLayouts.Kind.TEAM -> null
        s.kind == PptLayouts.Kind.METRICS || s.kind == PptLayouts.Kind.PHOTO_CARDS -> null
        newKindWords(s) != null -> null
        isAgenda(s) -> null
        // Tables use the writer's own table height.
        s.table != null -> PptSlideWriter.tableHeightOf(s)
        s.dimensions.isNotEmpty() -> {
            val geoms = PptSlideWriter.dimCardGeometriesOf(s)
            if (geoms.isEmpty()) null else {
                // 每个维度列的文字高度累加，取最高的一列
                val colH = LinkedHashMap<Int, Long>()
                for (g in geoms) {
                    val b = s.dimensions.getOrNull(g.dimIndex)?.bullets?.getOrNull(g.cardIndex) ?: continue
                    val m = PptSlideWriter.measureCard(b, g.asCard, false)
                    colH[g.dimIndex] = (colH[g.dimIndex] ?: 0L) + m.textH
                }
                // Example: group columns holding 1,200,000 and 900,000 of text height yield
                // 1,200,000.
                colH.values.maxOrNull()
            }
        }
        else -> when (s.kind) {
            PptLayouts.Kind.TEXT_PIC -> PptMeasure.bulletsHeight(s, (PptLayouts.BODY_W * 0.46).toLong(), 1800, 1600)
            // The two-column font size is capped at 1800.
            PptLayouts.Kind.TWO_COL -> PptMeasure.twoColHeight(s.bullets, min(s.fontSize, 1800))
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
            // The title always counts at least one line, even when empty; the support line count
            // is used as it is.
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
        // A table wins over groups and kinds. The row count excludes the header, which is held in
        // a separate field.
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
     * 914400 EMU per inch, so 1371600 gives 1.50.
     */
    private fun inch(emu: Long): String = "%.2f".format(emu.toDouble() / 914400L)
    /**
     * Rounds to a whole percent: 0.296 gives 30%.
     */
    private fun pct(r: Float): String = Math.round(r * 100).toString() + "%"
    /**
     * Values below 10 get a leading space: 0.07 gives " 7%".
     */
    private fun padPct(r: Float): String { val v = Math.round(r * 100); return if (v < 10) " $v%" else "$v%" }
}

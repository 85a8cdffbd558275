package com.zaltetor.huibrain2.ui

/**
 * PPT pre-layout check: builds the plain-text report string shown in the chat, derived from the same
 * pagination the real PPT uses.
 */
object PptLayoutReport {
    const val VERIFY_TAIL = "改完可以再预排一次看看，然后重新生成。"

    /**
     * The default fresh of Int.MAX_VALUE means no chart index reaches it, so nothing is reported
     * as reused.
     */
    fun build(markdown: String, charts: List<ChartSpec> = emptyList(), fresh: Int = Int.MAX_VALUE): String {
        val slides = paginateForCheck(markdown, charts, fresh)
        val sb = StringBuilder()
        sb.append(overview(slides))
        // Each pair is a marker name and a chart index, or null when no chart is drawn for it. The
        // same fresh cutoff is passed here as to pagination.
        val assigned = PptPaginator.chartAssignments(markdown, charts, fresh)
        // Chart markers in the draft that have no drawn chart yet
        val undrawn = assigned.filter { it.second == null }
            .map { "文稿里标了 [图表:%s]，但前面还没有画过这张图——请先把它画出来再生成。".format(it.first) }
        val solo = soloBigChartLines(slides)
        // Charts assigned from index `fresh` onward count as reused
        val reused = reusedChartsLine(assigned.mapNotNull { it.second }.filter { it >= fresh }.map { charts[it] })
        // Notes keep this order: undrawn markers, then solo big-chart lines, then the reused line
        // if there is one.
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
        val tooLong = agendaTooLong(slides)
        if (tooLong.isNotEmpty()) {
            // Only one newline here, so this follows the agenda block directly instead of starting
            // its own paragraph.
            sb.append("\n").append(tooLong)
        }
        sb.append("\n\n").append("本回执基于预排时的文稿，改过之后数字会变。")
        return sb.toString()
    }

    /** One paragraph: total pages + how many are single-image big-chart pages. */
    private fun overview(slides: List<PptPaginator.Slide>): String {
        val total = slides.size
        val bigChartPages = slides.count { it.kind == SlideKind.IMAGE && it.image != null }
        val tail = if (bigChartPages > 0)
            "，其中 ${bigChartPages} 页是单图大图页——大图自成一页、不用硬凑。"
        else "。"
        return "共 ${total} 页$tail"
    }

    /** Step list: title → content page → sections → two-column pages → timeline → closing page. */
    private fun details(slides: List<PptPaginator.Slide>): String {
        // An empty slide list reads as "空", and the content-page step appears only when there is
        // more than one slide.
        val titlePage = if (slides.isNotEmpty()) "标题页" else "空"
        val contentPage = if (slides.size > 1) " → 内容页" else ""
        val sections = slides.filter { it.kind == SlideKind.SECTION }.mapNotNull { it.title }
        val sectionStep = if (sections.isNotEmpty()) "${sections.size} 个重点，每个单起一页" else "重点列"
        val twoColStep = if (sections.size >= 2) {
            val n = sections.size
            // This rounds up: 5 sections give 3 two-column pages, 4 give 2.
            val twoColPages = if (n % 2 == 0) n / 2 else (n + 1) / 2
            " → ${n} 个重点两两成页（共 ${twoColPages} 张两列图页）"
        } else ""
        val hasSteps = slides.any { it.kind == SlideKind.TIMELINE }
        val timelineStep = if (hasSteps) " → 步骤时间线" else ""
        val totalPages = slides.size
        val lines = listOf(
            "标题——$titlePage$contentPage → $sectionStep$twoColStep$timelineStep → 收尾页",
            "按文稿标小标题 `### <小标题>` 起页（≥3 个 \"一、二、三…\" 重点时自动两两成页；流程/时间线可用 \"①②③\" / \"第N步\" 小节换行步骤——一小节一张图单页——不够用 \"1. 2. 3.\" 编号列表）——写内容页正文用 Markdown `-` 列表（一行一条）。",
            "图（含配图）就位；装饰元素已自动携带；不够就给关键词画示意图",
            "检查——共 ${totalPages} 页，生成完成"
        )
        return lines.joinToString("\n")
    }
}

package com.zaltetor.huibrain2.ui

object PptLayoutReport {

    // 一个图表含过多数据点 → 它在和别的图同一页时画窄了看不清 → 给它排独立一整页版式。
    // 每张这样的图（soloBigChart）各写一句说明。
    fun soloBigChartLines(slides: List<PptPaginator.Slide>): List<String> =
        slides.filter { it.soloBigChart && it.chart != null }.map {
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
     * Unlike fillRatios, placeholders stand in for unmatched [chart:名] marks and every image mark
     * gets an empty path. The fresh count is capped at the real chart count: 3 real charts with
     * the default fresh give 3.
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
        val names = chartMarkNames(markdown).ifEmpty { return emptyList() }
        val out = ArrayList<ChartSpec>()
        for (name in names) {
            // A real chart matches on an exact trimmed title or any title containing the name, so
            // "销量" is matched by "月度销量".
            val fulfilled = real.any { it.title.trim() == name || it.title.contains(name) }
            if (fulfilled) continue
            // A name repeated in several marks gets one placeholder only.
            if (out.any { it.title == name }) continue
            out += ChartSpec(ChartSpec.Type.COLUMN, name, listOf(ChartSpec.Item("占位", 0.0)))
        }
        return out
    }

    // [chart:名] 标记里的名字列表。
    private fun chartMarkNames(markdown: String): List<String> {
        // "[chart]" with no name also matches but yields an empty name that is filtered out. A
        // full-width colon and any letter case are accepted: "[CHART：销量]" gives "销量".
        val re = Regex("${Regex.escape("[chart")}(?:[:：]([^\\]]*))?\\]", RegexOption.IGNORE_CASE)
        return re.findAll(markdown).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
    }

    // 全文体检总览：全篇几页、各种版式各几页。
    private fun overview(slides: List<PptPaginator.Slide>): String {
        var cover = 0; var agenda = 0; var section = 0; var ending = 0; var card = 0
        var dim = 0; var table = 0; var picture = 0; var summary = 0; var plain = 0; var twoCol = 0
        var metrics = 0; var photo = 0; var timeline = 0; var process = 0; var compare = 0
        var quadrant = 0; var pyramid = 0; var org = 0
        // Branch order decides each page's bucket. Kind wins over table, then dimensions, then
        // card geometry, so every slide is counted exactly once.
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
        // Cover, agenda, section and ending pages are excluded, so the five counts in the first
        // line add up to slides.size.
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
            append("、普通要点 ").append(plain + twoCol).append(" 页")
        }
    }

    // 目录体检行：目录页总行数 + 末行（三空格之后的部分）的字数。非目录文档返回空串。
    private fun agendaLineCount(slides: List<PptPaginator.Slide>): String {
        val agenda = slides.filter { isAgenda(it) }
        if (agenda.isEmpty()) return ""
        val rows = agenda.sumOf { it.bullets.size }
        val lastBullet = agenda.last().bullets.lastOrNull()?.text.orEmpty()
        // With sep > 0 a separator at index 0 keeps the whole text. "第一章   市场概况" leaves "市场概况", 4
        // characters.
        val sep = lastBullet.indexOf("   ")
        val lastName = if (sep > 0) lastBullet.substring(sep + 3) else lastBullet
        return "目录总共 $rows 行，末行总计 ${lastName.trim().length} 个字。"
    }

    // 每章（## 标题）里出现了几处素材标记；### 子标题不另开一章，其内容计入当前章。
    private fun sectionImageCounts(markdown: String): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        var current: String? = null
        var n = 0
        // Lines are trimmed, so indented headings count. "### " never matches "## ", and text
        // before the first chapter is ignored.
        for (line in markdown.lines().map { it.trim() }) {
            when {
                line.startsWith("## ") -> {
                    current?.let { out += it to n }
                    current = line.removePrefix("## ").trim(); n = 0
                }
                // split size minus 1 is the occurrence count, so two marks on one line give 2.
                current != null ->
                    n += PptPaginator.sectionArtPrefixes().sumOf { line.split(it).size - 1 }
            }
        }
        // Flushes the last chapter, which no later heading closes.
        current?.let { out += it to n }
        return out
    }

    /** 各页正文区填充率（宽÷高），key 为 PptPaginator.fillKey(页码, 标题)。 */
    fun fillRatios(markdown: String, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): Map<String, Float> {
        val slides = PptPaginator.paginate(markdown, charts, emptyList(), fresh)
        val out = LinkedHashMap<String, Float>()
        slides.forEachIndexed { i, s ->
            val rect = PptSlideWriter.fillAreaOf(s) ?: return@forEachIndexed
            // Skipping cy of 0 avoids division by zero. Pages number from 1, and cx 1600 with cy
            // 900 gives about 1.78.
            if (rect.cy > 0L) out[PptPaginator.fillKey(i + 1, s.title)] = rect.cx.toFloat() / rect.cy
        }
        return out
    }
}

/*
 * Turns a markdown outline into an ordered list of Slide values, and holds the constants, mark
 * vocabulary and small data types the layout code relies on. paginate drives the work: parse
 * splits the text into a Doc of sections, passing inline [word:param] marks through callbacks into
 * chart, image, fill, background and page-type slots. Each section is then laid out in a fixed
 * order: chart pages, key numbers, special page types, body text, tables and leftover charts.
 * After that, scripts are copied onto each section's first slide, fill images and the shared
 * background are attached, and unused charts and images are logged. The public helpers reparse the
 * same markdown with the same mark rules, so their answers line up with what paginate builds.
 */
package com.zaltetor.huibrain2.ui

import kotlin.text.Regex
import kotlin.text.RegexOption
import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.ui.PptLayouts.Kind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PPT 分页器：页型、mark 词表与分页相关的常量。
 */
object PptPaginator {

    /**
     * Log tag passed to FileLogger for every warning this object writes.
     */
    private const val TAG = "PptPaginator"

    /** 单页定位点上限。 */
    const val MAX_BULLETS = 8
    /** 两栏并排上限（2 × 7）。 */
    const val TWO_COL_MAX = 14
    /** 两栏单条定位点字数上限。 */
    const val TWO_COL_MAX_LEN = 22

    /** 团队成员页标题词。 */
    private val TEAM_WORDS = listOf("核心成员", "核心团队", "团队介绍", "管理团队", "创始团队")
    /** 核心团队页每页成员数范围。 */
    const val TEAM_MIN = 2
    const val TEAM_MAX = 8
    /** 目录页每页最少项数。 */
    const val AGENDA_MIN = 3
    /** 目录两栏模式每列行数（一页最多 22 行：左 11 + 右 11）。 */
    const val AGENDA_ROWS_PER_COL = 11
    /**
     * 11 rows per column times two columns gives 22 agenda lines per page; agendaSlides chunks on
     * this value.
     */
    const val AGENDA_ROWS_PER_PAGE = AGENDA_ROWS_PER_COL * 2
    /** 目录两栏分隔符（3 个空格）。 */
    const val AGENDA_NO_GAP = "   "
    const val CARD_IMAGE_MAX_CARDS = 4
    const val MULTI_CHART_MAX = 3
    const val MULTI_CHART_POINTS_MAX = 5

    /** 单一真源的命名表：每类 mark 的中文名、英文名，及是否为页级 mark。 */
    data class MarkName(val cn: String, val en: String, val pageLevel: Boolean)
    /**
     * Every mark word set below is derived from this list. Changing an entry's Chinese name makes
     * the matching first { } call throw during object initialisation.
     */
    val MARK_NAMES = listOf(
        MarkName("封面图", "cover", true),
        MarkName("背景图", "background", true),
        MarkName("章节图", "image", true),
        MarkName("内容图", "contentimage", true),
        MarkName("卡片图", "img", false),
        MarkName("图标", "icon", false),
        MarkName("图表", "chart", true),
        MarkName("页型", "layout", true)
    )

    /** 页型模板名。 */
    const val PAGE_TYPE_PHOTO_CARDS = "图文卡片"
    const val PAGE_TYPE_TIMELINE = "时间线"
    const val PAGE_TYPE_PROCESS = "流程"
    const val PAGE_TYPE_COMPARE = "对比"
    const val PAGE_TYPE_QUADRANT = "四象限"
    const val PAGE_TYPE_PYRAMID = "金字塔"
    const val PAGE_TYPE_ORG_CHART = "组织架构"

    /** 支持的页型。 */
    val PAGE_TYPES = listOf(
        PAGE_TYPE_PHOTO_CARDS, PAGE_TYPE_TIMELINE, PAGE_TYPE_PROCESS, PAGE_TYPE_COMPARE,
        PAGE_TYPE_QUADRANT, PAGE_TYPE_PYRAMID, PAGE_TYPE_ORG_CHART
    )

    /**
     * first throws NoSuchElementException if no entry has this Chinese name. The same holds for
     * the other word lists built the same way.
     */
    private val LAYOUT_WORDS: List<String> = MARK_NAMES.first { it.cn == "页型" }.let { listOf(it.cn, it.en) }
    /** 全部页级 mark 词集（含页型）。 */
    private val PAGE_MARK_WORDS: List<String> = MARK_NAMES.filter { it.pageLevel }.flatMap { listOf(it.cn, it.en) }
    /** 头像 token [头像:xxx]/[avatar:xxx]。 */
    private val AVATAR_RE = Regex("""\[(头像|avatar)[:：]([^\]]*)\]""", RegexOption.IGNORE_CASE)
    private val CARD_MARK_WORDS: List<String> = MARK_NAMES.first { it.cn == "卡片图" }.let { listOf(it.cn, it.en) }
    private val CHART_WORDS: List<String> = MARK_NAMES.first { it.cn == "图表" }.let { listOf(it.cn, it.en) }
    /** 内容图 mark 词。 */
    private val FILL_WORDS: List<String> = MARK_NAMES.first { it.cn == "内容图" }.let { listOf(it.cn, it.en) }
    private val BACKGROUND_WORDS: List<String> = MARK_NAMES.first { it.cn == "背景图" }.let { listOf(it.cn, it.en) }
    private val SECTION_ART_WORDS: List<String> = MARK_NAMES.first { it.cn == "章节图" }.let { listOf(it.cn, it.en) }
    /** 图表 / 图片 mark 前缀。 */
    const val CHART_MARK = "[chart"
    const val IMAGE_MARK = "[image"
    /** 页级 mark：[词] 或 [词:参数]。 */
    private val MARK_RE = Regex(
        """\[(${PAGE_MARK_WORDS.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }})(?:[:：]([^\]]*))?\]""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Unlike MARK_RE, icon marks must carry a parameter after the colon.
     */
    private val ICON_MARK_RE = Regex("""\[(图标|icon)[:：]([^\]]*)\]""", RegexOption.IGNORE_CASE)
    private val CARD_MARK_RE = Regex(
        """\[(${CARD_MARK_WORDS.joinToString("|") { Regex.escape(it) }})[:：]([^\]]*)\]""",
        RegexOption.IGNORE_CASE
    )

    /** 生图尺寸及其宽高比。 */
    val IMAGE_SPECS: List<Pair<String, Float>> = listOf(
        "1664*928" to 1.7777778f,
        "928*1664" to 0.5625f,
        "1472*1104" to 1.3333334f,
        "1104*1472" to 0.75f,
        "1328*1328" to 1.0f
    )
    const val SIZE_WIDE = "1696*960"
    const val SIZE_SQUARE = "1280*1280"

    const val DEFAULT_TITLE = "未命名"
    const val AGENDA_TITLE = "目 录"
    const val CONTINUED = "（续）"
    const val MAX_SPLIT_DEPTH = 2
    const val ENDING_WORD = "谢 谢"
    const val INTRO_TITLE = "引 言"
    const val TIMELINE_MIN = 3
    const val TIMELINE_MAX = 6
    const val PROCESS_MIN = 3
    const val PROCESS_MAX = 5
    const val COMPARE_ROWS_MIN = 2
    const val COMPARE_ROWS_MAX = 5
    const val QUADRANT_GROUPS = 4
    const val QUADRANT_ROWS_MIN = 1
    const val QUADRANT_ROWS_MAX = 3
    const val PYRAMID_MIN = 3
    const val PYRAMID_MAX = 5
    const val ORG_DEPTS_MIN = 2
    const val ORG_DEPTS_MAX = 5
    const val ORG_MEMBERS_MAX = 4
    const val TABLE_TITLE_CONT = "%s（续）"
    const val METRICS_MIN = 3
    const val METRICS_MAX = 5
    const val METRICS_BULLETS_MAX = 3
    const val PHOTO_CARDS_MIN = 2
    const val PHOTO_CARDS_MAX = 4
    const val TEXT_PIC_MAX = 6
    const val DIM_MIN = 2
    const val DIM_MAX = 4
    const val GROUP_MIN = 2
    const val LIGHT_CARD = -1
    const val AGENDA_ONE_COL = 8
    const val CHART_FALLBACK_TITLE = "数据一览"
    const val IMAGE_TITLE_MAX = 14
    const val AGENDA_TITLE_MAX = 15

    /** 摘要页标题词。 */
    val SUMMARY_WORDS = listOf("执行摘要", "摘要", "概览", "一页看懂")
    const val NUM_VALUE_MAX = 10
    const val NUM_LABEL_MAX = 12
    const val PUNCH_MARK = "»"
    const val SCRIPT_MARK = "【讲稿】"
    const val DASH = "——"
    const val HEAD_MAX = 24

    /**
     * 纯 Kotlin 分页：把 markdown 文稿排成一页页 Slide。
     * 规则：原文不删字（表格拆页标题加"（续）"）· 有表/有关键数字单独成页 ·
     * 有图表则文字配图 · 目录"1   标题"序号 · 讲稿挂每节首页。
     */
    fun paginate(
        markdown: String,
        charts: List<ChartSpec>,
        images: List<Pair<String, String>>,  // (名称, 路径)
        fresh: Int,
    ): List<Slide> {
        // Everything below reads the parsed Doc; the raw markdown is not looked at again.
        val doc = parse(markdown)
        val out = mutableListOf<Slide>()
        // Shared across all sections, so a chart bound in one section is never bound again.
        // Insertion order is kept.
        val usedChartIdx = LinkedHashSet<Int>()
        // Filled by the cover match and by fill marks. Any index left out is logged as discarded
        // at the end.
        val usedImageIdx = LinkedHashSet<Int>()   // 封面与 fill_marks 用过的配图
        // Applied to every slide only after all slides exist, so the cover, agenda and ending
        // pages get it too.
        val bgImage: String? = doc.backgroundImage   // 底纹：每页同一张背景
        // 封面配图：按封面标记名匹配
        val coverImgIdx = doc.coverImage?.let {
            // The matched index is recorded at once, so a fill mark with the same name cannot
            // reuse the cover image.
            matchImage(it, images, usedImageIdx)?.also { idx -> usedImageIdx.add(idx) }
        }

        // ─── 封面
        out.add(Slide(Kind.COVER, doc.title.ifBlank { "未命名" }, subTitle = today(),
            imagePath = coverImgIdx?.let { images[it].second }, notes = doc.coverScript))

        // ─── 引言（有正文才出页）
        if (doc.intro.isNotEmpty()) {
            // Intro bullets are the plain lines that appear before the first "## " heading.
            out.add(Slide(
                Kind.BULLETS, "引 言",
                bullets = doc.intro,
                punchline = doc.introPunch,
                notes = doc.introScript,
            ))
        }

        // ─── 目录（≥3 节才出）
        if (doc.sections.size >= 3) {
            // Example: the third section titled "市场" becomes "3   市场". The three-space gap is what
            // wrapAgendaItem looks for when it wraps long titles.
            val anno = doc.sections.mapIndexed { i, s ->
                // 目录条目不截断；超 15 字只记录
                if (s.title.length > AGENDA_TITLE_MAX) FileLogger.w(TAG, "目录条目超 15 字：" + s.title)
                Bullet("${i + 1}   ${s.title}")
            }
            // Long titles are wrapped into continuation lines rather than cut, which can push the
            // agenda onto more than one page.
            out.addAll(agendaSlides(anno))
        }

        // ─── 各节：图表 → 关键数字 → 特殊版式 → 正文 → 表格 → 剩余图表
        //     记下每节起始页，讲稿稍后回填
        val secStarts = mutableListOf<Pair<Int, Int>>()
        // The pair records (section index, first slide index of the section), so scripts can be
        // backfilled once every section is laid out.
        doc.sections.forEachIndexed { si, sec ->
            secStarts.add(si to out.size)
            // Each mark is matched against charts not yet used. Because matchChart falls back to
            // any unused chart below fresh, even an unmatched name can bind one.
            val secCharts = sec.chartMarks.mapNotNull {
                val m = matchChart(it, charts, usedChartIdx, fresh)
                // Added right away, so a second mark in the same section cannot bind the same
                // chart.
                if (m != null) { usedChartIdx.add(m); m } else null
            }

            var multiChartUsed = false
            // rest holds the bullets not yet placed. The chart branches below shrink it before the
            // metrics and page-type steps run.
            var rest = sec.bullets
            // 多图：同节前 3 张图；数据点 > 5 的大图单独成页，其余 ≥2 张小图合成一页多图
            val leadCharts = secCharts.take(MULTI_CHART_MAX)
            // These are positions within leadCharts, not indices into charts.
            val bigPos = leadCharts.indices.filter { chartDataCount(charts[leadCharts[it]]) > MULTI_CHART_POINTS_MAX }
            val multiTitle = sec.title
            // This branch runs only with at least two charts and at least one chart above 5 data
            // points. Each big chart gets its own slide; small ones are merged only when at least
            // two remain.
            if (secCharts.size >= 2 && bigPos.isNotEmpty()) {
                val smallPos = leadCharts.indices.filter { it !in bigPos }
                // Continuing the example, smallPos [1, 2] becomes multiPos. With counts [8, 9, 3],
                // smallPos [2] has only one entry, so multiPos is empty and each chart gets its
                // own slide.
                val multiPos = if (smallPos.size >= 2) smallPos else emptyList()
                leadCharts.indices.forEach { ti ->
                    if (ti in multiPos) { if (ti == multiPos.first()) {
                        // Bullets are picked by the same positions as the charts, so bullet 1 sits
                        // beside chart 1. Missing bullets are skipped.
                        out.add(Slide(
                            Kind.MULTI_CHART, multiTitle, punchline = sec.punchline,
                            charts = multiPos.map { charts[leadCharts[it]] },
                            bullets = multiPos.mapNotNull { sec.bullets.getOrNull(it) }))
                    } } else {
                        // 有对应要点 → 左文右图，否则纯图页
                        val b = sec.bullets.getOrNull(ti)
                        // The bullet is taken by position, which ties bullet k to lead chart k.
                        // soloBigChart marks slides whose chart has more than 5 points.
                        out.add(if (b != null) Slide(Kind.TEXT_PIC, sec.title, punchline = sec.punchline, bullets = listOf(b), chart = charts[leadCharts[ti]], soloBigChart = ti in bigPos)
                            else Slide(Kind.PICTURE, sec.title, punchline = sec.punchline, chart = charts[leadCharts[ti]], soloBigChart = ti in bigPos))
                    }
                }
                // Setting this keeps the later text-and-picture step from using a chart again and
                // makes the leftover-chart step skip the lead charts.
                multiChartUsed = true
                // 前 leadCharts.size 条要点已随图页带走
                rest = sec.bullets.drop(leadCharts.size)
            } else
            if (secCharts.size >= 2) {
                // These are indices into charts, unlike leadCharts positions in the branch above.
                val g = secCharts.take(MULTI_CHART_MAX)
                // The punchline goes on this slide only if it carried every bullet of the section.
                // Otherwise it stays for the later pages.
                out.add(Slide(
                    Kind.MULTI_CHART, multiTitle,
                    bullets = sec.bullets.take(g.size),
                    punchline = if (sec.bullets.size <= g.size) sec.punchline else "",
                    charts = g.map { charts[it] }))
                // Example: 3 charts and 5 bullets put bullets 0 to 2 here, no punchline, and leave
                // 2 bullets in rest.
                multiChartUsed = true
                // 汇总页带走的要点排除
                rest = sec.bullets.drop(g.size)
            }
            // 关键数字 3~5 个单独成页（总结节除外）
            var afterMetrics = rest
            // Summary sections skip both branches: their numbers stay separate and go onto the
            // SUMMARY slide further down.
            if (!sec.title.isSummary() && sec.numbers.size in METRICS_MIN..METRICS_MAX) {
                // 1~3 条无子项要点且放得下 → 与数字同页，否则留给后面的版式
                val fits = rest.size in 1..METRICS_BULLETS_MAX && rest.none { it.sub } && PptMeasure.metricsBulletsFit(rest, sec.punchline.isNotBlank())
                // The slide is added even when the bullets do not fit; they are then handed on to
                // the later layouts.
                out.add(Slide(Kind.METRICS, sec.title, punchline = sec.punchline, numbers = sec.numbers,
                    bullets = if (fits) rest else emptyList()))
                // When the bullets rode on the METRICS slide nothing is left, so the page-type and
                // body steps emit no slide.
                afterMetrics = if (fits) emptyList() else rest
            } else if (!sec.title.isSummary()) {
                // A count outside 3 to 5 does not get its own page. Each cell is turned back into
                // a "value｜label" bullet so no text is lost, e.g. 12% and 增长 become "12%｜增长".
                afterMetrics = rest + sec.numbers.map { Bullet("${it.value}｜${it.label}") }
            }
            // 图文卡片：2~4 条无子项要点
            val photo = sec.pageType == "图文卡片" && afterMetrics.size in PHOTO_CARDS_MIN..PHOTO_CARDS_MAX && afterMetrics.none { it.sub }
            if (photo) { out.add(Slide(Kind.PHOTO_CARDS, sec.title, bullets = afterMetrics, punchline = sec.punchline)) }
            // consumed is set by the first page type that emits a slide, so at most one special
            // layout applies per section.
            var consumed = photo
            // 时间线：3~6 条无子项要点
            if (!consumed && sec.pageType == "时间线" && afterMetrics.size in TIMELINE_MIN..TIMELINE_MAX && afterMetrics.none { it.sub }) {
                out.add(Slide(Kind.TIMELINE, sec.title, bullets = afterMetrics, punchline = sec.punchline)); consumed = true
            }
            // 流程：3~5 条无子项要点
            if (!consumed && sec.pageType == "流程" && afterMetrics.size in PROCESS_MIN..PROCESS_MAX && afterMetrics.none { it.sub }) {
                out.add(Slide(Kind.PROCESS, sec.title, bullets = afterMetrics, punchline = sec.punchline)); consumed = true
            }
            // 两列对比：首条为分组，两组各 2~5 点
            val subSec = afterMetrics.firstOrNull()?.sub == true
            if (!consumed && sec.pageType == "对比" && subSec) {
                // groupByDimension returns an empty list unless there are 2 to 4 groups, so a
                // three-group section fails the size check and falls through.
                val gs = groupByDimension(afterMetrics)
                if (gs.size == 2 && gs.all { it.bullets.size in COMPARE_ROWS_MIN..COMPARE_ROWS_MAX }) {
                    out.add(Slide(Kind.COMPARE, sec.title, dimensions = gs, punchline = sec.punchline)); consumed = true
                }
            }
            // 四象限：4 个分组，各 1~3 点
            if (!consumed && sec.pageType == "四象限" && subSec) {
                // Counting headings first rejects sections where a heading has no bullets, which
                // groupByDimension would drop silently.
                if (afterMetrics.count { it.sub } == QUADRANT_GROUPS) {
                    val gs = groupByDimension(afterMetrics)
                    if (gs.size == QUADRANT_GROUPS && gs.all { it.bullets.size in QUADRANT_ROWS_MIN..QUADRANT_ROWS_MAX }) {
                        out.add(Slide(Kind.QUADRANT, sec.title, punchline = sec.punchline, dimensions = gs)); consumed = true
                    }
                }
            }
            // 金字塔：3~5 条无子项要点
            if (!consumed && sec.pageType == "金字塔" && afterMetrics.size in PYRAMID_MIN..PYRAMID_MAX && afterMetrics.none { it.sub }) {
                out.add(Slide(Kind.PYRAMID, sec.title, bullets = afterMetrics, punchline = sec.punchline)); consumed = true
            }
            // 组织架构树：根 + 各分组
            if (!consumed && sec.pageType == "组织架构") {
                // A null result means the bullets do not form a root line followed by 2 to 5
                // groups of up to 4; the section then falls through to body layout.
                orgTreeOf(afterMetrics)?.let {
                    out.add(Slide(Kind.ORG_CHART, sec.title, bullets = listOf(it.first),
                        punchline = sec.punchline, dimensions = it.second)); consumed = true
                }
            }
            // ≤6 点正文且有图表、未用多图 → 左文右图一体
            val pageBullets = if (consumed) emptyList() else afterMetrics
            // Needs at least one chart bound in this section, no multi-chart page, and 1 to 6
            // remaining bullets. Only the first chart is used here; the rest become PICTURE slides
            // below.
            val textPic = !multiChartUsed && pageBullets.isNotEmpty() && pageBullets.size <= TEXT_PIC_MAX && secCharts.isNotEmpty()
            // Example: 4 bullets and 2 charts with no multi-chart page give one TEXT_PIC slide
            // with chart 0, and chart 1 gets its own slide.
            if (textPic) {
                out.add(Slide(Kind.TEXT_PIC, sec.title, bullets = pageBullets, punchline = sec.punchline,
                    chart = charts[secCharts.first()]))
            } else if (pageBullets.isNotEmpty()) run page@{
                // 核心团队节：每行拆成成员；有行拆不出就整节按普通要点排（不丢字）
                if (isTeam(sec.title)) {
                    // parseMember receives the bullet text and the avatar name taken from the
                    // line's avatar mark.
                    val parsed = pageBullets.map { parseMember(it.text, it.avatarName) }
                    // One bad line empties the list. members.size is then below TEAM_MIN, and the
                    // section goes on to the summary and group checks below.
                    val members = if (parsed.any { it == null }) {
                        FileLogger.w(TAG, "核心团队节有 " + parsed.count { it == null } + " 行拆不出成员，整节按普通要点排（一个字不丢）")
                        emptyList() // 空表＝降级
                    } else parsed.filterNotNull()
                    // A team section with a single member also falls through to ordinary layout.
                    if (members.size >= TEAM_MIN) {
                        // Example: 10 valid members produce one TEAM slide with the first 8 and a
                        // warning naming 2 dropped.
                        val capped = members.take(TEAM_MAX)   // 超过 8 位舍去末位并记录
                        if (members.size > TEAM_MAX) {
                            FileLogger.w(TAG, "核心团队 " + members.size + " 位，超过 8 位，舍去末位 " + (members.size - TEAM_MAX) + " 位")
                        }
                        out.add(Slide(Kind.TEAM, sec.title, punchline = sec.punchline, members = capped))
                        // Returns from the run block, skipping the summary and group layouts for
                        // this section.
                        return@page
                    }
                }
                // 总结节：分组 + 关键数字 一页
                if (sec.title.isSummary()) {
                    // order may be empty if the headings do not form 2 to 4 groups with bullets.
                    // The slide still carries the plain bullets and the section numbers.
                    val order = groupByDimension(pageBullets)
                    // Heading bullets are left out of the plain list; their content is shown
                    // through dimensions.
                    val pure = pageBullets.filter { !it.sub }
                    out.add(Slide(Kind.SUMMARY, sec.title, punchline = sec.punchline, bullets = pure, dimensions = order, numbers = sec.numbers))
                    return@page
                }
                // ≥2 个分组且有组多于 1 条 → 分块一页，否则按要点分页
                val order = groupByDimension(pageBullets)
                // A group layout needs 2 to 4 groups and at least one with more than one bullet.
                // If every group holds a single bullet, the flat list, headings included, is paged
                // instead.
                if (order.size >= GROUP_MIN) {
                    if (order.any { it.bullets.size > 1 }) {
                        out.add(Slide(Kind.BULLETS, sec.title, punchline = sec.punchline, dimensions = order))
                    } else {
                        out.addAll(bulletSlides(sec.title, pageBullets, sec.punchline))
                    }
                } else {
                    out.addAll(bulletSlides(sec.title, pageBullets, sec.punchline))
                }
            }
            // 表格单独成页，按行分块续页
            sec.tables.forEach { full ->
                val colW = PptMeasure.tableColWidths(full)
                // Example: a table split into three row chunks gives slides titled T, T（续）, T（续）,
                // each keeping the full table's header with only its chunk of rows.
                PptMeasure.tableRowChunks(full, colW, sec.punchline.isNotBlank()).forEachIndexed { k, rows ->
                    out.add(Slide(Kind.BULLETS, if (k == 0) sec.title else "${sec.title}（续）",
                        table = full.copy(rows = rows), punchline = sec.punchline, tableColW = colW))
                }
            }
            // 剩余图表各自单页
            val textPicUsed = if (multiChartUsed) secCharts.size.coerceAtMost(MULTI_CHART_MAX) else if (textPic) 1 else 0
            // Each remaining chart gets a PICTURE slide of its own, placed after the section's
            // tables.
            secCharts.drop(textPicUsed).forEach { out.add(Slide(Kind.PICTURE, sec.title, chart = charts[it], punchline = sec.punchline)) }
        }

        // ─── 讲稿回填到每节首页；该节没出页则记录
        secStarts.forEachIndexed { i, (si, start) ->
            val end = secStarts.getOrNull(i + 1)?.second ?: out.size
            // Section scripts are only set on their own section's first slide here; the cover and
            // intro scripts were set when those slides were built.
            val scr = doc.sections[si].script
            if (scr.isNotBlank()) {
                // If end equals start the section produced no slide and the script has nowhere to
                // go, so only a warning is written.
                if (end > start) out[start] = out[start].copy(notes = scr)
                else FileLogger.w(TAG, "讲稿无页可附：「" + doc.sections[si].title + "」这一节没有出页")
            }
        }

        // 未被引用的新图表丢弃并记录
        charts.indices.filter { it < fresh && it !in usedChartIdx }.forEach {
            // Unused charts never reach a slide because paginate only places charts bound through
            // matchChart.
            FileLogger.w(TAG, "丢弃无主图表：「" + charts[it].title + "」——文稿里没有对应的 [chart:] 记号")
        }

        // ─── 结尾页
        out.add(Slide(Kind.ENDING, "谢 谢", subTitle = doc.invite))

        // ─── 配图按标记进页（fill_marks）：先按页码，再找同标题放得下的页
        doc.sections.forEach { sec ->
            sec.fillMarks.forEach { fm ->
                val i = matchImage(fm.name, images, usedImageIdx) ?: return@forEach
                // Fill-mark page numbers start at 1 and count every slide, cover and agenda
                // included, so 3 means the third slide.
                val pi = fm.page - 1
                // The numbered slide is used only if it exists, has no image yet, has a fill area,
                // and carries the same title. Otherwise the first other slide with that title that
                // fits is used.
                val ok = if (fits(out, pi) && out[pi].title == fm.title) pi
                    else out.indices.firstOrNull { it != pi && out[it].title == fm.title && fits(out, it) } ?: -1
                // The image is marked used only when a slide took it. A mark that found no slide
                // leaves the image free to be matched by a later mark.
                if (ok >= 0) { usedImageIdx.add(i); out[ok] = out[ok].copy(imagePath = images[i].second) }
            }
        }
        // 未用配图丢弃并记录
        images.indices.filter { it !in usedImageIdx }.forEach {
            // The cover image and fill-placed images are the only ones counted as used.
            FileLogger.w(TAG, "丢弃无主配图：「" + images[it].first + "」——文稿里没有对应的 [image:] 记号")
        }
        // 底纹：每页同一张背景
        bgImage?.let { out.indices.forEach { i -> out[i] = out[i].copy(backgroundImage = it) } }

        return out
    }


    /**
     * Substring test, so a title such as "年度执行摘要" counts as a summary.
     */
    private fun String.isSummary() = SUMMARY_WORDS.any { this.contains(it) }
    private fun isTeam(title: String) = isTeamTitle(title)
    fun isTeamTitle(title: String) = TEAM_WORDS.any { title.contains(it) }

    /**
     * Example: "12%｜增长率" gives value "12%" and label "增长率". The split is at the first separator,
     * so later separators stay in the label.
     */
    private fun numberCellOf(text: String): NumberCell? {
        val t = text.replace('｜', '|')
        val i = t.indexOf('|')
        // The separator must have text on both sides: a leading or trailing separator means no
        // cell.
        if (i <= 0 || i >= t.length - 1) return null
        val v = t.substring(0, i).trim()
        val label = t.substring(i + 1).trim()
        // Over-long values or labels stay ordinary bullets rather than number cells.
        if (v.length > NUM_VALUE_MAX || label.length > NUM_LABEL_MAX || label.isBlank()) return null
        // The value must contain at least one digit, so "高｜满意度" stays a bullet.
        if (v.none { it.isDigit() }) return null
        return NumberCell(v, label)
    }

    /**
     * Expects a plain root line followed by group headings, each with its member lines. Returns
     * the root and the groups, or null if the shape does not hold.
     */
    private fun orgTreeOf(bullets: List<Bullet>): Pair<Bullet, List<Dimension>>? {
        val root = bullets.firstOrNull() ?: return null
        if (root.sub) return null
        val rest = bullets.drop(1)
        // The second bullet must be a heading. That guarantees depts is non-empty before the first
        // plain line is appended to depts.last().
        if (rest.firstOrNull()?.sub != true) return null
        val depts = mutableListOf<Dimension>()
        for (b in rest) {
            if (b.sub) depts += Dimension(b.text, emptyList(), iconName = b.iconName)
            else depts[depts.lastIndex] = depts.last().copy(bullets = depts.last().bullets + b)
        }
        // Example: a root plus 3 groups of 2, 4 and 1 members passes, while 6 groups or any group
        // of 5 returns null.
        if (depts.size !in ORG_DEPTS_MIN..ORG_DEPTS_MAX || depts.any { it.bullets.size > ORG_MEMBERS_MAX }) return null
        return root to depts
    }

    /**
     * Walks bullets in order: a heading opens a group and plain bullets join the open group.
     * Bullets before the first heading are dropped, and so are headings with no bullets.
     */
    private fun groupByDimension(bullets: List<Bullet>): List<Dimension> {
        val dims = mutableListOf<Dimension>()
        var name = ""
        var icon: String? = null
        var cur = mutableListOf<Bullet>()
        for (b in bullets) {
            if (b.sub) {
                // The third argument stores the group's position among kept groups, which the
                // final map replaces with the shape slot.
                if (name.isNotBlank() && cur.isNotEmpty()) dims += Dimension(name, cur.toList(), dims.size, icon)
                name = b.text
                icon = b.iconName
                cur = mutableListOf()
            } else {
                if (name.isNotBlank()) cur += b
            }
        }
        if (name.isNotBlank() && cur.isNotEmpty()) dims += Dimension(name, cur.toList(), dims.size, icon)
        // Anything other than 2 to 4 groups yields an empty list, and callers treat that as no
        // grouping.
        if (dims.size !in DIM_MIN..DIM_MAX) return emptyList()
        var slot = 0
        // Only groups with two or more bullets get ascending slot numbers; the rest get -1.
        // Example: sizes [3, 1, 2] give shapes [0, -1, 1].
        return dims.map { d -> if (d.bullets.size >= 2) d.copy(shape = slot++) else d.copy(shape = -1) }
    }

    /**
     * Tries 18 pt down to 15 pt and returns the first size whose two-column height fits. Sizes are
     * in hundredths of a point, and 14 pt is returned without a fit check.
     */
    private fun pickFontSizeTwoCol(bullets: List<Bullet>, bodyH: Long): Int {
        for (sz in 18 downTo 15 step 1)
            if (PptMeasure.twoColHeight(bullets, sz * 100) <= bodyH) return sz * 100
        return 14 * 100
    }

    /**
     * Same search for one column, starting at 20 pt. The caller still checks the returned size,
     * because 1400 is returned even if it does not fit.
     */
    private fun pickFontSize(bullets: List<Bullet>, bodyH: Long): Int {
        for (sz in 20 downTo 15 step 1)
            if (PptMeasure.oneColHeight(bullets, sz * 100) <= bodyH) return sz * 100
        return 14 * 100
    }

    /**
     * Prefers one slide, first as two columns, then as one column, then splits into chunks of 8
     * and recurses. depth limits recursion to MAX_SPLIT_DEPTH.
     */
    private fun bulletSlides(title: String, bullets: List<Bullet>, punchline: String = "", depth: Int = 0): List<Slide> {
        // A punchline takes its own height plus a gap off the body area.
        val bodyH = PptLayouts.BODY_H - if (punchline.isBlank()) 0L else PptTheme.PUNCHLINE_H + PptTheme.CARD_GAP
        val oneCol = PptMeasure.oneColHeight(bullets)
        val twoCol = PptMeasure.twoColHeight(bullets)
        // 一栏放不下、两栏能放下 → 二栏升格
        if (oneCol > bodyH && twoCol < oneCol && bullets.size >= 2) {
            // If the default two-column height already fits, 18 pt is used directly; otherwise the
            // font search picks a smaller size.
            val twoSz = if (twoCol <= bodyH) 18 * 100 else pickFontSizeTwoCol(bullets, bodyH)
            if (PptMeasure.twoColHeight(bullets, twoSz) <= bodyH)
                return listOf(Slide(PptLayouts.Kind.TWO_COL, title, bullets, fontSize = twoSz, punchline = punchline))
        }
        val sz = pickFontSize(bullets, bodyH)
        if (PptMeasure.oneColHeight(bullets, sz) <= bodyH) {
            return listOf(Slide(PptLayouts.Kind.BULLETS, title, bullets, fontSize = sz, punchline = punchline))
        }
        // 装不下 → 拆页
        val chunks = bullets.chunked(MAX_BULLETS)
        // At the depth limit, or when 8 or fewer bullets still overflow, everything goes on one 14
        // pt slide rather than being split again.
        if (depth >= MAX_SPLIT_DEPTH || chunks.size <= 1)
            return listOf(Slide(PptLayouts.Kind.BULLETS, title, bullets, fontSize = 14 * 100, punchline = punchline))
        // Example: 20 overflowing bullets give chunks of 8, 8 and 4 titled T, T（续）, T（续）.
        // Recursive calls keep the title they are given, and only the last chunk keeps the
        // punchline.
        return chunks.mapIndexed { i, chunk ->
            val t = if (i == 0 || depth > 0) title else "$title（续）"
            bulletSlides(t, chunk, if (i == chunks.lastIndex) punchline else "", depth + 1)
        }.flatten()
    }

    // 格式：页码｜标题｜补充要点
    fun parseFillMark(raw: String): FillMark? {
        // Both separators are accepted. Example: "3｜市场规模｜行业增速" gives page 3, title 市场规模, name
        // 行业增速.
        val parts = raw.split('｜', '|').map { it.trim() }
        if (parts.size < 3) return null
        // Only the digits of the first part are kept, so "第3页" also reads as 3.
        val page = parts[0].filter { it.isDigit() }.toIntOrNull() ?: return null
        val title = parts[1]
        // Extra parts are joined back with the full-width separator, so a description containing
        // separators survives whole.
        val what = parts.drop(2).joinToString("｜")
        if (title.isBlank() || what.isBlank()) return null
        return FillMark(page, title, what)
    }


    /** 列出各页需要配图的卡片：只看 2–4 张卡片、且至少一张带 imgHint 的页；
     *  有数字卡、维度、表格、图表或已有配图的页，以及时间线/流程/对比/四象限/金字塔/组织图页都跳过。 */
    fun cardImageNeeds(slides: List<Slide>): List<CardImageNeed> = buildList {
        // pi is the slide index and ci the card position; fillCardImages rebuilds the same pairs
        // to look images up.
        slides.forEachIndexed { pi, s ->
            if (s.numbers.isNotEmpty() || s.dimensions.isNotEmpty() ||
                s.kind in listOf(PptLayouts.Kind.TIMELINE, PptLayouts.Kind.PROCESS, PptLayouts.Kind.COMPARE,
                    PptLayouts.Kind.QUADRANT, PptLayouts.Kind.PYRAMID,
                    PptLayouts.Kind.ORG_CHART) || s.table != null || s.chart != null || s.imagePath != null) return@forEachIndexed
            // Pages with fewer than 2 or more than CARD_IMAGE_MAX_CARDS cards are skipped.
            val cards = cardsOf(s).takeIf { it.size in 2..CARD_IMAGE_MAX_CARDS } ?: return@forEachIndexed
            // At least one card on the page needs an explicit card-image hint. Once that holds,
            // every card on the page is listed, falling back to its text as the title.
            if (cards.none { it.imgHint != null }) return@forEachIndexed
            cards.forEachIndexed { ci, b -> add(CardImageNeed(pi, ci, b.imgHint ?: b.text, b.support)) }
        }
    }

    /** 页里可配图的卡片：有维度时取各维度下的全部要点；摘要页与照片卡页取全部要点；
     *  其余只取带支撑字的一级要点。 */
    private fun cardsOf(s: Slide): List<Bullet> = when {
        // The order here decides card indices, and both cardImageNeeds and fillCardImages rely on
        // it staying the same.
        s.dimensions.isNotEmpty() -> s.dimensions.flatMap { it.bullets }
        s.kind == PptLayouts.Kind.SUMMARY -> s.bullets
        s.kind == PptLayouts.Kind.PHOTO_CARDS -> s.bullets
        else -> s.bullets.filter { it.support.isNotBlank() && !it.sub }
    }

    /** 把取到的配图按 (页下标, 卡片下标) 贴回对应的要点；没有卡片的页原样返回。 */
    fun fillCardImages(slides: List<Slide>, images: Map<Pair<Int, Int>, String>): List<Slide> =
        slides.mapIndexed { pi, s ->
            // 卡片下标按与 cardImageNeeds 相同的顺序递进。
            val cards = cardsOf(s)
            // Pages with no cards are returned unchanged.
            if (cards.isEmpty()) return@mapIndexed s
            // Counter shared by next() for this slide only; it restarts at 0 on each page.
            var ci = 0
            // The post-increment means the first card looks up (pi, 0), and every card mapped
            // advances the index.
            fun Bullet.next() = this.copy(cardImage = images[pi to ci++])
            // On dimension pages every bullet of every group is a card, in group order, matching
            // cardsOf.
            if (s.dimensions.isNotEmpty()) s.copy(dimensions = s.dimensions.map { d -> d.copy(bullets = d.bullets.map { it.next() }) })
            else s.copy(bullets = s.bullets.map { if (it in cards) it.next() else it })
        }

    /** 按 markdown 顺序收集配图与填充标记；填充标记的比例取自 [fillRatios]。 */
    fun imageMarksOf(markdown: String, fillRatios: Map<String, Float> = emptyMap()): List<ImageMark> {
        // Marks are returned in document order.
        val out = ArrayList<ImageMark>()
        var seenSection = false
        for (raw in markdown.lines()) {
            val line = raw.trim()
            // Once a "## " heading is seen, later image marks are no longer flagged as cover
            // marks.
            if (line.startsWith("## ")) seenSection = true
            // Chart and page-type marks are removed but ignored. Image marks become entries,
            // cover-flagged before the first section; fill marks become entries with a ratio.
            stripMarks(line, {},
                { name -> out.add(ImageMark(name = name, cover = !seenSection)) },
                { mark -> out.add(ImageMark(name = mark, ratio = parseFillMark(mark)?.let { fillRatios[fillKey(it.page, it.title)] } ?: 1f)) },
                {})
        }
        // Background and section-art marks are never listed.
        return out
    }

    /** 把大纲 markdown 解析成 Doc：先用 MarkdownTableParser 分成表块与文本块；
     *  表块的单元格剥掉图表/配图标记后收进本页表格，文本块逐行按标题、讲稿、点题、要点分发。 */
    private fun parse(markdown: String): Doc {
        // Parser state for the section being collected. flush moves it into a Section and resets
        // it at each "## " heading and at the end.
        var title = ""
        val sections = ArrayList<Section>()
        val intro = ArrayList<Bullet>()
        var started = false
        var curTitle = ""; var curPunch = ""; var curScript = ""; var coverScript = ""; var introScript = ""
        var curPageType: String? = null; var introPunch = ""; var prevPunch = ""; var invitePunch = ""
        var curBullets = ArrayList<Bullet>()
        var curTables = ArrayList<MarkdownTableParser.Block.Table>()
        var curChartMarks = ArrayList<String>()
        var curImageMarks = ArrayList<String>()
        var curFillMarks = ArrayList<String>()
        var curNumbers = ArrayList<NumberCell>()
        var coverImage: String? = null; var backgroundImage: String? = null
        // Callbacks handed to stripMarks; they close over the mutable locals above so marks land
        // in the current section.
        val noteBackground: (String) -> Unit = { backgroundImage = it }
        val noteChart: (String) -> Unit = { curChartMarks.add(it) }
        val noteFill: (String) -> Unit = { curFillMarks.add(it) }
        val noteImage: (String) -> Unit = { pth ->
            when {
                // 第一节之前的第一张图作封面图，其余记到当前页。
                !started && coverImage == null -> coverImage = pth
                else -> curImageMarks.add(pth)
            }
        }

        // 把当前页收成一张 Slide 并清空收集状态；最后一次收尾时末页的点题作封底邀请句。
        fun flush(last: Boolean = false) {
            // Before the first "## " there is no section to close, so the first call is a no-op.
            if (!started) return
            // On the final flush the last section's latest punchline becomes the invite. The
            // section keeps the punchline seen before it, or an empty one if there was only one.
            if (last && curPunch.isNotBlank()) { invitePunch = curPunch; curPunch = prevPunch }
            sections.add(Section(curTitle, curBullets, curPunch, curTables, curChartMarks, curImageMarks, curNumbers,
                curFillMarks.mapNotNull(::parseFillMark), curScript, curPageType))
            // Fresh lists are created rather than cleared, because the finished Section keeps the
            // old ones.
            curBullets = ArrayList(); curTables = ArrayList(); curChartMarks = ArrayList()
            curImageMarks = ArrayList(); curNumbers = ArrayList(); curFillMarks = ArrayList()
            curScript = ""; curPageType = null; curPunch = ""; prevPunch = ""
        }

        // Table blocks come from MarkdownTableParser separately from text. Marks inside cells are
        // stripped; only chart and image marks are collected, while other page marks are removed
        // and ignored.
        for (b in MarkdownTableParser.split(markdown)) when (b) {
            is MarkdownTableParser.Block.Table -> curTables.add(b.copy(
                header = b.header.map { stripMarks(it, noteChart, noteImage) },
                rows = b.rows.map { r -> r.map { stripMarks(it, noteChart, noteImage) } }))
            is MarkdownTableParser.Block.Text -> for (raw in b.markdown.lines()) {
                // Each text line is stripped of marks first, so a "## " heading carrying a layout
                // mark still opens a section. A layout mark on a heading line runs before started
                // is set, so it is ignored.
                val rawTrim = raw.trim()
                // 剥掉标记后为空的行不收。
                val l = stripMarks(rawTrim, noteChart, noteImage, noteFill, noteBackground) { v ->
                    if (started) curPageType = v
                }
                // A line that held only marks is dropped so it does not become an empty bullet.
                if (rawTrim.isNotBlank() && l.isBlank()) continue
                if (l.isBlank()) continue
                when {
                    // Only the last "# " line is kept as the document title.
                    l.startsWith("# ") -> title = l.removePrefix("# ").trim()
                    // flush runs before the new title is set, so the previous section keeps its
                    // own title.
                    l.startsWith("## ") -> { flush(); curTitle = l.removePrefix("## ").trim(); started = true }
                    // 维度名作为一条要点收入。
                    l.startsWith("### ") -> addLine(dimNameBullet(l.removePrefix("### ").trim()), started, curBullets, intro)
                    // Before the first section, the first non-empty script line goes to the cover;
                    // later ones are appended to the intro script with a space.
                    l.startsWith("\u3010\u8bb2\u7a3f\u3011") -> {
                        val v = l.removePrefix("\u3010\u8bb2\u7a3f\u3011").trim()
                        if (v.isBlank()) { }
                        else if (started) curScript = if (curScript.isBlank()) v else "$curScript $v"
                        else if (coverScript.isBlank()) coverScript = v else introScript = if (introScript.isBlank()) v else "$introScript $v"
                    }
                    // Within a section a new punchline replaces the old one, and the old one is
                    // kept in prevPunch for the final flush. Before the first section the last one
                    // becomes the intro punchline.
                    l.startsWith("\u00bb") -> {
                        val v = l.removePrefix("\u00bb").trim()
                        if (started) { prevPunch = curPunch; curPunch = v }
                        else introPunch = v
                    }
                    // A list line that parses as a number cell goes to the section's numbers, not
                    // its bullets, even before the first section, where it is then lost at the
                    // next flush.
                    l.startsWith("- ") || l.startsWith("* ") -> {
                        val body = l.drop(2).trim()
                        val ne = numberCellOf(body)
                        if (ne != null) curNumbers.add(ne) else addLine(splitBullet(body), started, curBullets, intro)
                    }
                    else -> addLine(splitBullet(l), started, curBullets, intro)
                }
            }
        }
        // Closes the last section and takes its punchline as the invite.
        flush(last = true)
        return Doc(title, intro.toList(), introPunch, sections, coverImage, backgroundImage, coverScript, introScript, invitePunch)
    }



    /** 去掉行内标记，按标记类型把标记名交给对应回调，返回去掉标记后的文字。 */
    private fun stripMarks(
        line: String,
        onChart: (String) -> Unit,
        onImage: (String) -> Unit,
        onFill: (String) -> Unit = {},
        onBackground: (String) -> Unit = {},
        onPageType: (String) -> Unit = {},
    ): String {
        // Quick exit: without a bracket there is nothing to match.
        if (!line.contains('[')) return line
        val ms = MARK_RE.findAll(line).toList()
        if (ms.isEmpty()) return line
        for (m in ms) {
            // The matched word is compared case-insensitively against each word list, so
            // "[Chart:x]" is treated like "[chart:x]".
            val kind = m.groupValues[1].lowercase()
            val name = m.groupValues[2].trim()
            when {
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
        // A blank name never matches, even when unused images remain.
        if (name.isBlank()) return null
        images.indices.firstOrNull { it !in used && images[it].first == name }?.let { return it }
        // The substring test only checks that the image name contains the mark name; the reverse
        // is not tried.
        return images.indices.firstOrNull { it !in used && images[it].first.contains(name) }
    }

    /** 图表的数据量：点类型取各系列中最多的点数；有系列和类别时取类别数，否则取条目数。 */
    fun chartDataCount(spec: ChartSpec): Int = when {
        // Point-type charts use their longest series; a chart with no series counts 0.
        spec.isPointType -> spec.series.maxOfOrNull { it.points.size } ?: 0
        spec.series.isNotEmpty() && spec.categories.isNotEmpty() -> spec.categories.size
        else -> spec.items.size
    }

    /** 没能绑定到任何图表的图表标记名。 */
    fun unmatchedChartMarks(markdown: String, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): List<String> =
        chartAssignments(markdown, charts, fresh).filter { it.second == null }.map { it.first }

    /** 文中各节的图表标记名及其绑定到的图表下标（未绑定为 null）。 */
    fun chartAssignments(markdown: String, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): List<Pair<String, Int?>> {
        // Marks from every section are matched in document order with one shared used set, as
        // paginate does, so the assignments match.
        val names = parse(markdown).sections.flatMap { sec -> sec.chartMarks }
        return assignChartNames(names, charts, fresh)
    }

    /** 逐个为名字匹配图表，已分配的下标不再重复使用。 */
    fun assignChartNames(names: List<String>, charts: List<ChartSpec>, fresh: Int = Int.MAX_VALUE): List<Pair<String, Int?>> {
        val used = mutableSetOf<Int>()
        return names.map { n ->
            val i = matchChart(n, charts, used, fresh)
            // Recording each hit keeps a later name from taking the same chart.
            if (i != null) used += i
            n to i
        }
    }

    private fun matchChart(name: String, charts: List<ChartSpec>, used: Set<Int>, fresh: Int = Int.MAX_VALUE): Int? {
        // A blank name skips both name tests and goes straight to the fallback.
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
        // Builds the heading bullet for a "### " line. Only the first icon mark and the first
        // avatar mark are removed.
        var t = raw
        var icon: String? = null
        ICON_MARK_RE.find(t)?.let {
            // An icon mark with an empty parameter leaves iconName null.
            icon = it.groupValues[2].trim().ifBlank { null }
            t = t.removeRange(it.range)
        }
        AVATAR_RE.find(t)?.let {
            // The avatar mark is removed from the text but its name is not kept.
            t = t.removeRange(it.range)
        }
        // sub = true is what marks this bullet as a group heading for groupByDimension and
        // orgTreeOf.
        return Bullet(t.trim(), true, iconName = icon)
    }

    /** 拆出头像、图标和卡片标记，其余交给 splitBulletInner。 */
    private fun splitBullet(raw: String): Bullet {
        // Only the first avatar, icon and card-image mark are taken out, in that order; any
        // repeats stay in the text.
        var t = raw
        var hint: String? = null
        var icon: String? = null
        var avatar: String? = null
        AVATAR_RE.find(t)?.let {
            avatar = it.groupValues[2].trim().ifBlank { null }
            t = t.removeRange(it.range)
        }
        ICON_MARK_RE.find(t)?.let {
            icon = it.groupValues[2].trim().ifBlank { null }
            t = t.removeRange(it.range)
        }
        CARD_MARK_RE.find(t)?.let {
            // Unlike icon and avatar, an empty hint stays an empty string, not null, so
            // cardImageNeeds still counts it as a hint.
            hint = it.groupValues[2].trim()
            t = t.removeRange(it.range)
        }
        return splitBulletInner(t.trim(), hint, icon, avatar)
    }



    // 「标题——说明」拆成标题与支撑文字；标题过长或说明为空时整行原样保留
    private fun splitBulletInner(raw: String, hint: String?, icon: String? = null, avatar: String? = null): Bullet {
        // Splits at the first separator. Example: "增长——同比提升20%" gives head "增长" and support
        // "同比提升20%".
        val i = raw.indexOf("——")
        // The separator must not start the line and must have at least one character after it.
        if (i > 0 && i + 2 < raw.length) {
            val head = raw.substring(0, i).trim()
            val body = raw.substring(i + 2).trim()
            // A head longer than 24 characters, or blank support after trimming, keeps the whole
            // line as text.
            if (head.length <= HEAD_MAX && body.isNotEmpty()) return Bullet(head, support = body, imgHint = hint, iconName = icon, avatarName = avatar)
            return Bullet(raw, imgHint = hint, iconName = icon, avatarName = avatar)
        }
        return Bullet(raw, imgHint = hint, iconName = icon, avatarName = avatar)
    }

    private fun addLine(b: Bullet, started: Boolean, cur: MutableList<Bullet>, intro: MutableList<Bullet>) {
        // Stray table fragments are dropped before they can become bullets.
        if (looksLikeTableJunk(b.text)) return
        // Before the first "## " lines go to the intro, afterwards to the current section.
        if (started) cur += b else intro += b
    }

    private fun looksLikeTableJunk(text: String): Boolean {
        val t = text.replace('｜', '|')
        // Three or more separators, ASCII or full-width, mark the line as a table row.
        if (t.count { it == '|' } >= 3) return true
        // A separator followed by two or more dashes or colons is treated as a table divider line
        // such as "|---".
        return Regex("""\|\s*[-—:]{2,}""").containsMatchIn(t)
    }

    /**
     * Uses the device's current date with Chinese locale formatting.
     */
    private fun today(): String = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

    // 目录条目每页 22 条，超出部分顺延到续页，续页标题为「目 录（续）」。
    private fun agendaSlides(items: List<Bullet>): List<Slide> {
        // Long entries are wrapped first, so the page split counts wrapped lines, not sections.
        val lines = ArrayList<Bullet>()
        for (b in items) lines += wrapAgendaItem(b)
        val pages = lines.chunked(AGENDA_ROWS_PER_PAGE)
        return pages.mapIndexed { i, pb ->
            Slide(PptLayouts.Kind.AGENDA_TIGHT, if (i == 0) "目 录" else "目 录（续）", bullets = pb,
                agendaMid = (pb.size + 1) / 2)
        }
    }

    // 章节名超过 15 字时按每 15 字折行：首行保留编号，其余作为续行项。
    private fun wrapAgendaItem(b: Bullet): List<Bullet> {
        // Items without the three-space gap after the number are kept as they are.
        val idx = b.text.indexOf("   ")
        if (idx <= 0) return listOf(b)
        val no = b.text.substring(0, idx)
        val name = b.text.substring(idx + 3)
        // Names of 15 characters or fewer stay on one line.
        if (name.length <= AGENDA_TITLE_MAX) return listOf(b)
        val out = ArrayList<Bullet>()
        var i = 0
        // Example: a 32-character name gives pieces of 15, 15 and 2. The first keeps the number,
        // and the other two are sub lines with no number.
        while (i < name.length) {
            val piece = name.substring(i, minOf(i + AGENDA_TITLE_MAX, name.length))
            out += if (i == 0) Bullet("$no   $piece") else Bullet(piece, sub = true)
            i += AGENDA_TITLE_MAX
        }
        return out
    }

    // 统计每个 ## 小节中能解析出数字单元格的要点行数。
    fun numberLineCounts(markdown: String): List<Pair<String, Int>> {
        // Returns (section title, count of list lines that parse as number cells) for each "## "
        // section in order.
        val out = mutableListOf<Pair<String, Int>>()
        var title: String? = null
        var n = 0
        // Appends the open section, even with a count of 0, then resets. It is called on each new
        // heading and once at the end.
        fun close() { title?.let { out += it to n }; title = null; n = 0 }
        markdown.lines().forEach { raw ->
            val line = raw.trim()
            when {
                line.startsWith("## ") -> { close(); title = line.removePrefix("## ").trim(); n = 0 }
                // List lines before the first section are not counted.
                title != null && (line.startsWith("- ") || line.startsWith("* ")) -> {
                    // Page-level marks are stripped first so they do not block numberCellOf's
                    // length checks.
                    val body = stripMarks(line.drop(2).trim(),
                        { MARK_NAMES.any { nm -> it.startsWith("[${nm.cn}") || it.startsWith("[${nm.en}") } }, { false })
                    if (numberCellOf(body) != null) n++
                }
            }
        }
        close()
        return out
    }

    // 小节→页类型标记：只认标记名属于 LAYOUT_WORDS 的 [名:值]，出现在首个 ## 之前的标记忽略。
    fun pageTypeMarks(markdown: String): List<Pair<String, String>> {
        // Returns (section title, layout value) pairs in document order. A section with several
        // layout marks adds several pairs.
        val out = mutableListOf<Pair<String, String>>()
        var title: String? = null
        markdown.lines().forEach { raw ->
            val line = raw.trim()
            // Heading lines are not scanned for layout marks here.
            if (line.startsWith("## ")) { title = line.removePrefix("## ").trim(); return@forEach }
            val t = title ?: return@forEach
            MARK_RE.findAll(line).forEach { m ->
                if (LAYOUT_WORDS.any { w -> w.equals(m.groupValues[1], ignoreCase = true) })
                    // A layout mark with no parameter adds an empty value.
                    out += t to m.groupValues[2].trim()
            }
        }
        return out
    }

    // 章节图标记的中英文前缀。
    fun sectionArtPrefixes(): List<String> {
        // Both prefixes omit the closing bracket and colon, so they match any parameter form.
        val n = MARK_NAMES.first { it.cn == "章节图" }
        return listOf("[${n.cn}", "[${n.en}")
    }

    // markdown 人员行解析：姓名｜第二列[｜其余列]，其余列以「；」连接；
    // 行内头像标记会从正文中去掉，头像字段为空时取标记里的值。
    fun parseMember(raw: String, avatarFromField: String? = null): Member? {
        // A leading "-" is removed, then the line is trimmed again.
        var line = raw.trim().removePrefix("-").trim()
        if (line.isEmpty()) return null
        // An avatar passed in wins; the inline mark's value is used only when none was passed.
        var avatar = avatarFromField ?: ""
        AVATAR_RE.find(line)?.let { m ->
            if (avatar.isEmpty()) avatar = m.groupValues[2].trim()
            // The avatar mark is removed even when its value is not used.
            line = line.removeRange(m.range).trim()
        }
        val cols = line.split('｜', '|').map { it.trim() }
        if (cols.size < 2) return null
        val name = cols[0]
        if (name.isEmpty()) return null
        // Example: "张三｜CEO｜十年经验｜连续创业" gives name 张三, title CEO and intro "十年经验；连续创业".
        return Member(name, cols[1], cols.drop(2).joinToString("；"), avatar)
    }

    // 内容图标记的中英文前缀。
    fun fillPrefixes(): List<String> { val n = MARK_NAMES.first { it.cn == "内容图" }; return listOf("[${n.cn}", "[${n.en}") }

    /**
     * Used by imageMarksOf to look up fill ratios, so callers must build their map keys with this
     * function.
     */
    fun fillKey(page: Int, title: String): String = "$page\uff5c$title"

    // 按相对比例误差选出最接近的图片规格，无可选时用默认规格。
    fun pickSpec(ratio: Float): String =
        IMAGE_SPECS.minByOrNull { kotlin.math.abs(it.second - ratio) / ratio }?.first ?: "1696*960"


    /**
     * sub marks a group heading from a "### " line, or an agenda continuation line. support holds
     * the text after the separator that splitBulletInner splits on.
     */
    data class Bullet(
        val text: String,
        val sub: Boolean = false,
        /** 卡片配图文件名。 */
        val cardImage: String? = null,
        /** 子图语义提示。 */
        val imgHint: String? = null,
        /** 内嵌图标文件名。 */
        val iconName: String? = null,
        /** 内嵌头像文件名。 */
        val avatarName: String? = null,
        val support: String = "",
    )

    /** 某页某张卡片需要配图：页序号、卡片序号、标题与补充说明。 */
    data class CardImageNeed(
        val slideIndex: Int,
        val cardIndex: Int,
        val title: String,
        val support: String,
    )

    /** 一条维度。 */
    data class Dimension(
        val name: String,
        val bullets: List<Bullet>,
        /** 卡片形状编号，默认 0。 */
        val shape: Int = 0,
        /** 可选图标名。 */
        val iconName: String? = null,
    )

    /**
     * invite holds the last section's final punchline, moved here by flush(last = true).
     */
    private data class Doc(val title: String, val intro: List<Bullet>, val introPunch: String,
                           val sections: List<Section>,
                           val coverImage: String?,
                           /** 模板全局背景图。 */
                           val backgroundImage: String? = null,
                           /** 封面讲稿 / 目录页讲稿 / 邀请语。 */
                           val coverScript: String = "",
                           val introScript: String = "",
                           val invite: String = "")

    /** 一页幻灯片：版式、标题与这一页要画的全部内容。fontSize 以百分之一磅计。 */
    data class Slide(
        val kind: Kind,
        val title: String,
        val bullets: List<Bullet> = emptyList(),
        val subTitle: String = "",
        val imagePath: String? = null,
        val notes: String = "",
        val punchline: String = "",
        val charts: List<ChartSpec> = emptyList(),
        val chart: ChartSpec? = null,
        val soloBigChart: Boolean = false,
        val numbers: List<NumberCell> = emptyList(),
        val dimensions: List<Dimension> = emptyList(),
        val members: List<Member> = emptyList(),
        val table: MarkdownTableParser.Block.Table? = null,
        val tableColW: List<Long> = emptyList(),
        val fontSize: Int = 2000,
        val agendaMid: Int = 0,
        val backgroundImage: String? = null,
    )

    /** 第 i 页还能放一张内容图：页存在、尚无配图、且留有填充区。 */
    private fun fits(out: List<Slide>, i: Int): Boolean =
        i in out.indices && out[i].imagePath == null && PptSlideWriter.fillAreaOf(out[i]) != null

    // Small immutable value holders for slide marks, names, members, number cells and a section.

    data class Member(val name: String, val title: String, val intro: String,
                      val avatar: String = "")
    /**
     * value is at most 10 characters and contains a digit; label is non-blank and at most 12
     * characters, as checked by numberCellOf.
     */
    data class NumberCell(val value: String, val label: String)
    /**
     * cover is true only for cover marks before the first section; ratio defaults to 1f when no
     * fill ratio is known.
     */
    data class ImageMark(val name: String, val prompt: String = "", val size: String = "", val cover: Boolean = false, val ratio: Float = 1f)

    /**
     * page counts slides from 1, and name is the part after the title that matchImage looks up.
     */
    data class FillMark(val page: Int, val title: String, val name: String)

    /**
     * chartMarks keep document order, which decides which chart each mark binds and which chart
     * TEXT_PIC uses.
     */
    private data class Section(val title: String, val bullets: List<Bullet>, val punchline: String,
                       val tables: List<MarkdownTableParser.Block.Table>,
                       val chartMarks: List<String>,
                       val imageMarks: List<String>,
                       val numbers: List<NumberCell>,
                       val fillMarks: List<FillMark> = emptyList(),
                       val script: String = "",
                       val pageType: String? = null)
}

package com.zaltetor.huibrain2.ui

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * PPT 分页器：页型、mark 词表与分页相关的常量。
 */
object PptPaginator {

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
     * 11 × 2 = 22 rows per agenda page.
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
     * Only entries with pageLevel true reach PAGE_MARK_WORDS and MARK_RE, so 卡片图 and 图标 are
     * matched only by their own regexes below.
     */
    private val MARK_NAMES = listOf(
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
    private val PAGE_TYPES = listOf(
        PAGE_TYPE_PHOTO_CARDS, PAGE_TYPE_TIMELINE, PAGE_TYPE_PROCESS, PAGE_TYPE_COMPARE,
        PAGE_TYPE_QUADRANT, PAGE_TYPE_PYRAMID, PAGE_TYPE_ORG_CHART
    )

    /**
     * first throws during object initialisation if no entry has this cn, so renaming a MarkName.cn
     * breaks every lookup that uses the old name.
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
     * Unlike MARK_RE, the colon is required, so a bare [icon] does not match. The parameter may
     * still be empty. Both ASCII and full-width colons are accepted, and case is ignored.
     */
    private val ICON_MARK_RE = Regex("""\[(图标|icon)[:：]([^\]]*)\]""", RegexOption.IGNORE_CASE)
    /**
     * Built from CARD_MARK_WORDS and, like ICON_MARK_RE, requires a colon, so [img] alone does not
     * match.
     */
    private val CARD_MARK_RE = Regex(
        """\[(${CARD_MARK_WORDS.joinToString("|") { Regex.escape(it) }})[:：]([^\]]*)\]""",
        RegexOption.IGNORE_CASE
    )

    /** 生图尺寸及其宽高比。 */
    private val IMAGE_SPECS: List<Pair<String, Float>> = listOf(
        "1664*928" to 1.7777778f,
        "928*1664" to 0.5625f,
        "1472*1104" to 1.3333334f,
        "1104*1472" to 0.75f,
        "1328*1328" to 1.0f
    )
    const val SIZE_WIDE = "1696*960"
    const val SIZE_SQUARE = "1280*1280"

    const val DEFAULT_TITLE = "未命名"
    /**
     * The ASCII space between the two characters is part of the value, so text compared against it
     * must contain the space too.
     */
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
    /**
     * %s takes the original title; for example, 营收 becomes 营收（续）.
     */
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
    private val SUMMARY_WORDS = listOf("执行摘要", "摘要", "概览", "一页看懂")
    const val NUM_VALUE_MAX = 10
    const val NUM_LABEL_MAX = 12
    const val PUNCH_MARK = "»"
    const val SCRIPT_MARK = "【讲稿】"
    const val DASH = "——"
    const val HEAD_MAX = 24
}

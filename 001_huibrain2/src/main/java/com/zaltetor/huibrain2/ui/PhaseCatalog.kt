/*
 * Maps step keys to the status strings shown on the work ticker, so callers pass only a key and
 * raw content words and get finished text or null back. Detail lines fill the 【内容】 slot with
 * content that is first normalized and shortened by clip. Count-based lines fill 【N】 through
 * foundLine. Phase labels use {N}/{M} slots, and this object returns them unfilled. On first
 * access, init checks the phase list and throws if it is inconsistent, so any member access can
 * fail at that point.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry

/**
 * 工作蓝字面文案表——步骤 key → 阶段标签、带内容详情、失败文案等的【唯一真相】。
 *
 * 原则：
 * 1. 这里就是「取几个字放进文案」的唯一来源；调用点只传「内容词」上来，绝不自己
 *    前缀/截断/拼述语，拼装收回本表。
 * 2. 不认识的 key 一律返回 null（调用点落回无内容的通用文案），绝不自造 key。
 * 3. 内容词统一先经 [clip] 掐长：内容词可能是超长文本；掐长的点唯此一处，别散落复制。
 * 4. 没拿到有效内容就不带细节（[detailOf] 返回 null → 落回无内容文案）。
 *
 * 加一条详情 = 在 [DETAIL_TEMPLATES] 加一行。
 */
object PhaseCatalog {

    /**
     * 步骤详情的【唯一真相】：步骤 key → 带内容文案模板（占位「【内容】」）。
     * 只收用户关心的步骤（搜索/阅读/记忆/知识库/聊天记录）；
     * 查不到时 [detailOf] 返回 null → 调用点落回通用文案。
     */
    val DETAIL_TEMPLATES: Map<String, String> = mapOf(
        "web_search" to "正在联网搜索：【内容】...",
        "read_webpage" to "正在阅读网页：【内容】...",
        "knowledge_read" to "正在通读《【内容】》...",
        "knowledge_search" to "正在检索资料：【内容】...",
        "recall_memory" to "正在翻找记忆：【内容】...",
        "chat_search" to "正在翻找聊天记录：【内容】...",
    )

    /**
     * 带细节小字的统一掐长口：
     * - 先去首尾空白，再压连续空白（换行/多空格压成一个空格）；
     * - 按**字符数**（codePoints）掐到 [max] 字符；
     * - 超出才在末尾加「…」。
     * 输入全是空白时返回空串。
     */
    fun clip(text: String, max: Int = 20): String {
        // Trim, then collapse every whitespace run into one space. For example, "  a\n\n b "
        // becomes "a b". A whitespace-only input becomes "" here.
        val t = text.trim().replace(Regex("\\s+"), " ")
        // Length is counted in code points, so an emoji stored as a surrogate pair counts as one
        // character.
        val len = t.codePointCount(0, t.length)
        // A string of exactly max characters is returned as is, with no ellipsis.
        if (len <= max) return t
        // offsetByCodePoints cuts at a character boundary, so a surrogate pair is never split. A
        // 25-character input with max 20 returns 20 characters plus "…".
        return t.substring(0, t.offsetByCodePoints(0, max)) + "…"
    }

    /** 步骤详情小字：[key] 是步骤名；[content] 是要展示的内容词（文件名/关键词/URL 等）。
     *  不认识的 key / 空内容 → null（落回无内容文案，不自造 key）。 */
    fun detailOf(key: String, content: String): String? {
        // Trimming first means whitespace-only content returns null instead of a template with an
        // empty slot.
        val c = content.trim()
        if (c.isEmpty()) return null
        // Keys such as "render_chart" have a step name but no detail template, so they also return
        // null here.
        val template = DETAIL_TEMPLATES[key] ?: return null
        // "kotlin coroutines flow tutorial" under web_search becomes "正在联网搜索：kotlin coroutines
        // fl…...": 20 code points, then the clip ellipsis, then the template's own dots.
        return template.replace("【内容】", clip(c))
    }

    /** 按条数落正/负两种工作文案：[n] > 0 时用 [some]（把【N】换成条数），否则用 [none]。
     *  把「N>0 用文案 X、0 用文案 Y」的三元收回本表。 */
    fun foundLine(some: String, none: String, n: Int): String =
        if (n > 0) some.replace("【N】", n.toString()) else none

    /** 步骤失败诚实文案：把【这一步】换成口语步骤名。
     *  无口语步骤名 → null（调用点落回泛指文案）。 */
    fun stepNotDone(key: String): String? =
        STEP_NAMES[key]?.let { STEP_NOT_DONE.replace("【这一步】", it) }

    /** 长时间静默时打出的打底文案。 */
    const val WARM_WORD = "不好意思，让您久等了！"

    /** 静默多久后打出 [WARM_WORD]（毫秒）。 */
    const val WARM_WORD_DELAY_MS = 12000L

    /** 工作蓝字面 idle 态首句。 */
    const val IDLE_WORD = "小慧听旨中……"

    /** 终态文案：本次没用上工具 / 用上了工具。 */
    const val DONE_WITHOUT_TOOL = "思考已完成"
    /**
     * The done text depends only on whether any tool was used in the turn.
     */
    const val DONE_WITH_TOOL = "任务已完成"

    /** 终态文案停留时长（毫秒）。 */
    const val DONE_LINGER_MS = 2500L

    /** 用户主动停止时的终态文案。 */
    const val STOPPED_BY_USER = "已停止"

    /** 按条数落文案的成对模板（有 / 没有），交给 [foundLine]；【N】换成条数。 */
    const val FOUND_MEMORY = "翻到【N】条相关记忆"
    /**
     * These strings pair with foundLine. For example, (FOUND_MEMORY, FOUND_MEMORY_NONE, 3) gives
     * "翻到3条相关记忆", and zero or a negative count gives the NONE text.
     */
    const val FOUND_MEMORY_NONE = "没翻到相关的记忆"
    const val FOUND_KNOWLEDGE = "在知识库里找到【N】段相关内容"
    const val FOUND_KNOWLEDGE_NONE = "知识库里没找到相关内容"
    const val FOUND_CHAT = "翻到【N】处相关的聊天"
    const val FOUND_CHAT_NONE = "没找到相关的聊天记录"
    const val FOUND_WEB = "搜到【N】条结果"
    const val FOUND_WEB_NONE = "没搜到结果"

    /** 画图等待中的进度文案，【N】为已画的秒数。 */
    const val IMAGE_WAITING = "已经画了【N】秒，还在画..."

    /** [IMAGE_WAITING] 的刷新间隔（毫秒）。 */
    const val IMAGE_TICK_MS = 15000L

    /** 视觉旁路备注模板：【文件名】、【N】（页码）、【提示】为占位。 */
    const val VISION_NOTE_PAGE = "《【文件名】》第【N】页：【提示】"
    /**
     * The whole-image variant has no 【N】 slot because there is no page number.
     */
    const val VISION_NOTE_IMAGE = "《【文件名】》：【提示】"

    /** 步骤失败文案模板，【这一步】由 [stepNotDone] 换成口语步骤名。 */
    const val STEP_NOT_DONE = "【这一步】没成功，继续处理中..."

    /** 步骤 key → 口语步骤名（代入 [STEP_NOT_DONE]「【这一步】」）。 */
    val STEP_NAMES: Map<String, String> = mapOf(
        "web_search" to "联网搜索",
        "read_webpage" to "阅读网页",
        "knowledge_search" to "检索资料",
        "knowledge_read" to "通读资料",
        "recall_memory" to "翻找记忆",
        "chat_search" to "翻找聊天记录",
        "render_chart" to "绘制图表",
        "generate_image" to "画图",
        "generate_ppt" to "做PPT",
        "export_word" to "写Word文档",
        "export_excel" to "做Excel表格",
        "project_read" to "读项目文件",
        "project_tidy" to "整理项目文件",
    )

    /** 一个阶段：步骤 key + 工作蓝字面上显示的标签。 */
    data class Phase(
        val key: String,
        val label: String,
    )

    /**
     * 【唯一真相】步骤阶段总目录——想知道 ticker 能打出哪些阶段，只看这一个 list。
     * key 不准重名；工具声明的 phaseKey 必须在此登记（见 init 启动自检）。
     */
    private val PHASES: List<Phase> = listOf(
        Phase("web_search", "正在联网搜索..."),
        Phase("read_webpage", "正在阅读网页..."),
        Phase("knowledge_catalog", "正在查看资料目录..."),
        Phase("knowledge_read", "正在通读资料原文..."),
        Phase("knowledge_search", "正在检索资料..."),
        Phase("save_knowledge", "正在存进知识库..."),
        Phase("render_chart", "正在为您绘制图表……"),
        Phase("generate_image", "小慧正在给您画图中......，请您稍等一会儿。"),
        Phase("generate_ppt", "小慧正在给您做PPT......，请您稍等一会儿。"),
        Phase("export_word", "小慧正在给您写Word文档......，请您稍等一会儿。"),
        Phase("export_excel", "小慧正在给您做Excel表格......，请您稍等一会儿。"),
        Phase("chat_search", "正在翻找聊天记录..."),
        Phase("recall_memory", "正在回忆..."),
        Phase("manage_memory", "正在整理记忆..."),
        Phase("project_list", "正在查看有哪些项目..."),
        Phase("project_files", "正在查看项目里的文件..."),
        Phase("project_enter", "正在进入项目..."),
        Phase("project_create", "正在新建项目..."),
        Phase("project_tidy", "正在整理项目里的文件..."),
        Phase("user_guide", "正在查阅使用说明..."),
        Phase("write_letter", "正在给开发工程师写信..."),
        Phase("find_output", "正在查找做好的文件..."),
        Phase("fetch_full", "正在调出之前的完整内容..."),
        Phase("check_layout", "正在核对排版要求..."),
        Phase("thinking", "思考中..."),
        Phase("compose_answer", "正在组织回答..."),
        Phase("document_upload", "正在读取文档..."),
        Phase("document_ready", "文档已全部解析完成，可以发送给小慧处理。"),
        Phase("document_failed", "您有{N}个文档解析失败，请处理！"),
        Phase("document_over_limit", "您有{N}个文档超过了20万字，请删掉或换一份！"),
        // {N} 为当前张序号，{M} 为总张数
        Phase("image_recognize", "图片识别中，正在识别第{N}张，共{M}张"),
        Phase("document_recognize", "您的文档正以光速识别中……，请您不要着急。"),
        Phase("retrying", "网络不佳，重试中..."),
        Phase("step_failed", "刚才那一步出了点问题，继续处理中..."),
    )

    /**
     * This block runs once, when the object is first touched. A failed require throws
     * IllegalArgumentException and aborts initialization.
     */
    init {
        // 启动自检：目录不准重名 key（lookup 取首个，重名会静默串味）
        val dupes = PHASES.groupBy { it.key }.filterValues { it.size > 1 }.keys
        // labelOf takes the first match, so a duplicate key would silently hide the later label.
        require(dupes.isEmpty()) { "阶段目录存在重名 key：$dupes" }
        // 启动自检：每个工具声明的 phaseKey 必须卡在目录上（防工具声明与目录漂移）。
        val declaredButMissing = CapabilityRegistry.allTools()
            .mapNotNull { it.phaseKey }
            .distinct()
            .filter { key -> PHASES.none { it.key == key } }
        // Tools whose phaseKey is null are dropped by mapNotNull. Each remaining key is checked
        // with a linear scan of PHASES.
        require(declaredButMissing.isEmpty()) {
            "以下工具声明了 phaseKey 但阶段目录里没有对应文案：$declaredButMissing"
        }
    }

    /**
     * Returns PHASES itself in declaration order, typed as a read-only List.
     */
    fun allPhases(): List<Phase> = PHASES

    /**
     * Linear search that returns null for an unregistered key. Placeholders such as {N} are
     * returned unfilled.
     */
    fun labelOf(key: String): String? = PHASES.firstOrNull { it.key == key }?.label

}

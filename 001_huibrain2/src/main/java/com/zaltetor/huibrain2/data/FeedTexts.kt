/*
 * Holds the user-facing Chinese text of the feed flow and small helpers that fill brace
 * placeholders in those templates with plain String.replace. Each helper replaces only the tokens
 * of the templates it handles. Tokens with Chinese names, such as {缺页} or {组成}, are not replaced
 * by any helper in this object. composition and joinWithHe build lists joined with 、 plus a final
 * 和, and composition and missingNote delegate page-list wording to MissingPages. No state is
 * shared: every helper depends only on its arguments, except missingNote, which also depends on
 * the default time zone.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.utils.MissingPages
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 投喂流程中对用户可见的文字，以及占位符替换的工具方法。
 */
object FeedTexts {

    /** Vision 调用并发度 */
    const val VISION_CONCURRENCY = 8

    /** 图片 Vision 描述指令：要求完整无损地呈现图片内容（含图表/流程图/结构图/示意图/公式） */
    const val VISION_INSTRUCTION =
        "必须完整识别图片内容，对图上所有信息进行完整无损地呈现与描述，" +
        "并保持所呈现或描述内容在图片中的结构和位置关系，尤其是图形和表格等内容。" +
        "如果图片中包含流程图、结构图和示意图等图形，或公式及方程等，" +
        "必须对这些结构化内容进行精准描述及客观呈现，" +
        "如果是流程图，按步骤顺序列出每个节点和走向关系；" +
        "如果是结构图，列出各部件名称及相互关系；" +
        "如果是示意图，必须详细阐述图形所表达的机制或原理；" +
        "如果是公式或方程，必须进行分析与讲解。" +
        "如果图片中有模糊不清、残缺不全的地方，或者图表过于复杂、无法完整识别，" +
        "要在识别结果的最开头单独写一行“〔识别提示：……〕”，" +
        "用一句话说明是什么情况。"

    const val FEED_UNNAMED_FILE = "所选文件"
    const val FEED_FLOW_WORKING = "知识上传中……"
    /**
     * statusLine fills {N} and {M}, so statusLine(FEED_PAGE_PROGRESS, 3, 10) gives 正在识别第3页，共10页.
     */
    const val FEED_PAGE_PROGRESS = "正在识别第{N}页，共{M}页"
    /** 文档页数超过单次可投喂上限 */
    const val FEED_TOO_MANY_PAGES = "对不起，您选择的文档页数已超过单次可投喂数量的最高限额。"

    /** 单次投喂的页数上限 */
    const val FEED_PAGE_LIMIT = 100

    /** 一页轻量文本的标签 */
    const val FEED_TEXT_LABEL = "一段文本"
    const val FEED_DONE = "资料已经收好了，一共 {total} 段。目录正在整理，稍后就能查到。"
    const val FEED_DUPLICATED = "这段内容之前已经存过了，没有重复存。"
    const val FEED_FAILED = "对不起！这份资料没能存进知识库，请稍后再试一次。"
    const val FEED_DONE_MULTI = "{files} 份资料已经收好了，一共 {total} 段。目录正在整理，稍后就能查到。"
    const val FEED_DONE_WITH_GAPS = "资料已经收好了，一共 {total} 段，其中 {failed} 段因为网络原因没能建好语义索引。这几段按关键词还是搜得到的，只是暂时没法按语义找到。"

    // ── 批次结果播报 ──
    const val BATCH_ONE_OK = "本批资料已识别完毕并成功落库。"
    const val BATCH_ONE_GAP = "本批资料已识别完毕并成功落库，但存在缺页情况，其中{缺页}缺失。请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"
    const val BATCH_MANY_OK = "本批资料已识别完毕并成功落库，其中包含{组成}。"
    const val BATCH_MANY_GAP = "本批资料已识别完毕并成功落库，其中包含{组成}。请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"
    const val BATCH_ONE_FAIL = "对不起！您此次投喂未能成功，请稍后再试。"
    const val BATCH_MANY_FAIL = "本批资料已识别完毕并成功落库，其中包含{组成}，其中{失败}未能投喂成功。请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"

    /** 旧版批次收束语：{成功}、{失败} 分别替换为成功与失败的部分 */
    const val LEGACY_BATCH_PARTIAL = "本批资料识别完毕，其中{成功}已成功落库；{失败}未能识别成功，请您及时去知识库确认。"
    const val FEED_GAPS_SUFFIX = "其中 {failed} 段因为网络原因没能建好语义索引，这几段按关键词还是搜得到的。"
    const val FEED_FILES_DUPLICATED = "这几份之前已经存过了，没有重复存：{names}。"
    const val FEED_FILES_FAILED = "这几份没能存进去：{names}。可以检查一下文件格式，或者换一份再试。"

    /** PDF 缺页标注语句：{pages}=缺页列表，{time}=投喂时的日期时间 */
    const val MISSING_PAGES_USER =
        "这份资料在您{time}投喂时以下页码没有识别成功：{pages}。" +
        "请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"
    const val NOTIFY_CHANNEL_NAME = "投喂进程"

    // ── 重试与暂停时的播报 ──
    const val FEED_RETRYING = "网络不佳，正在重试……已识别{N}页，共{M}页"
    const val FEED_SUSPENDED = "网络已断，投喂进程已暂停，已识别{N}页，共{M}页"
    /** 状态后缀：{Q}=排队批数 */
    const val FEED_QUEUE_SUFFIX = "（还有{Q}批资料排队中）"
    const val FEED_BUSY_TEXT = "对不起！后台已有进程中的任务，请等任务结束了再接着投喂。"

    /**
     * A zero or negative count returns the label unchanged, so no suffix is shown when nothing is
     * queued. queued=2 appends （还有2批资料排队中）.
     */
    fun withQueue(label: String, queued: Int): String {
        if (queued <= 0) return label
        return label + FEED_QUEUE_SUFFIX.replace("{Q}", queued.toString())
    }

    /** 替换任意 {N}{M} 占位符（识别进度、重试播报通用） */
    fun statusLine(template: String, done: Int, total: Int): String =
        template.replace("{N}", done.toString()).replace("{M}", total.toString())


    // ── 读取失败被跳过时的提示 ──
    const val FEED_STAGING_SKIPPED_IMAGE = "对不起！这次投喂还有 {n} 页文档没能读取进来：分别是{names}，麻烦您把这几页重新投喂一遍，多谢！"
    const val FEED_STAGING_SKIPPED_FILE = "对不起！这次投喂还有 {n} 份文档没能读取进来：分别是{names}，麻烦您把这几份重新投喂一遍，多谢！"

    /** 列出被跳过的页/份（第…、第…和第…）；列表为空时返回空串 */
    fun stagingSkippedNote(indexes: List<Int>, isImage: Boolean): String {
        // Returning an empty string lets callers concatenate the note without checking whether
        // anything was skipped.
        if (indexes.isEmpty()) return ""
        val unitWord = if (isImage) "页" else "份"
        // One index gives 第5页. The list [2,5,9] gives 第2页、第5页和第9页, because the last item is
        // attached with 和 instead of 、.
        val listed = if (indexes.size == 1) "第${indexes[0]}$unitWord"
            else indexes.dropLast(1).joinToString("、") { "第$it$unitWord" } + "和第${indexes.last()}$unitWord"
        val tpl = if (isImage) FEED_STAGING_SKIPPED_IMAGE else FEED_STAGING_SKIPPED_FILE
        return tpl.replace("{n}", indexes.size.toString()).replace("{names}", listed)
    }

    /**
     * 按 counts 的顺序列出数量大于零的各类内容，有缺页的类别附“（其中…缺失）”，最后用“和”连接。
     */
    fun composition(counts: Map<String, Int>, gaps: Map<String, List<Int>> = emptyMap()): String {
        // filterValues keeps the map's iteration order, so the output follows the order of counts.
        // Kinds with a count of zero or less are dropped, along with any gaps listed for them. For
        // example, {"PDF":2,"IMAGE":0} yields 2份PDF内容.
        val parts = counts.filterValues { it > 0 }.map { (kind, n) ->
            val g = gaps[kind].orEmpty()
            // Both the page list and its unit come from MissingPages, based on the kind string.
            val tail = if (g.isEmpty()) "" else "（其中${MissingPages.toChinese(g, MissingPages.unitOf(kind))}缺失）"
            "${n}份${kindLabel(kind)}内容$tail"
        }
        return joinWithHe(parts)
    }

    /**
     * One part is returned as it is, two parts become A和B, and three become A、B和C.
     */
    fun joinWithHe(parts: List<String>): String = when {
        parts.isEmpty() -> ""
        parts.size == 1 -> parts[0]
        else -> parts.dropLast(1).joinToString("、") + "和" + parts.last()
    }

    /** kind 的展示名：IMAGE=图片、PDF=PDF，其余为文本。 */
    fun kindLabel(kind: String): String = when (kind) {
        "IMAGE" -> "图片"
        "PDF" -> "PDF"
        else -> "文本"
    }

    // ── 结果汇总文案 ──

    /** 投喂未能跑完时的提示 */
    const val FEED_INTERRUPTED = "对不起！这次投喂没能跑完，麻烦您重新投喂。"

    /**
     * Sections are separated by a blank line. The chunk-gap suffix is added only after the success
     * sentence, so failedChunks is ignored when okCount is 0.
     */
    fun buildSummary(okCount: Int, totalChunks: Int, failedChunks: Int,
                     failedFiles: List<String>, duplicatedFiles: List<String>): String {
        val sb = StringBuilder()
        if (okCount > 0) {
            sb.append(FEED_DONE_MULTI.replace("{files}", okCount.toString()).replace("{total}", totalChunks.toString()))
            if (failedChunks > 0) sb.append(FEED_GAPS_SUFFIX.replace("{failed}", failedChunks.toString()))
        }
        if (duplicatedFiles.isNotEmpty()) {
            if (sb.isNotEmpty()) sb.append("\n\n")
            sb.append(FEED_FILES_DUPLICATED.replace("{names}", duplicatedFiles.joinToString("、")))
        }
        if (failedFiles.isNotEmpty()) {
            if (sb.isNotEmpty()) sb.append("\n\n")
            sb.append(FEED_FILES_FAILED.replace("{names}", failedFiles.joinToString("、")))
        }
        // Nothing was appended only when okCount ≤ 0 and both file lists are empty. In that case
        // the generic failure text is returned.
        if (sb.isBlank()) return FEED_FAILED
        return sb.toString()
    }

    fun missingNote(pages: List<Int>, feedAt: Long, unit: String = "页"): String {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // feedAt is read as epoch milliseconds and formatted in the default time zone as a 24-hour
        // time with no zero padding.
        val time = SimpleDateFormat("yyyy年M月d日H时m分", Locale.CHINA).format(Date(feedAt))
        return MISSING_PAGES_USER.replace("{time}", time)
            .replace("{pages}", MissingPages.toChinese(pages, unit))
    }
}

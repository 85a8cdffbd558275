/*
 * Holds the dependencies and per-turn state that every tool executor shares through one instance.
 * It builds PPT, Word and Excel files, and it turns search hits and tool traces into text for the
 * model. A turn starts with beginTurn, or with restartTurn when the turn is regenerated; both
 * clear the flags and the two chart lists. Charts collected during the turn are merged by
 * chartPool and handed to the producers. Each producer resolves or draws its pictures, writes the
 * file into the export directory under the next free version number, and returns a reply ending in
 * OUTPUT_MARK, PATH_MARK and the absolute path. attachExecutors registers the executors by tool
 * id.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.AssetSource
import com.zaltetor.huibrain2.core.platform.ImagePort
import com.zaltetor.huibrain2.core.platform.StateCell
import com.zaltetor.huibrain2.data.ChatSearchRepository
import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.data.KnowledgeSearchRepository
import com.zaltetor.huibrain2.data.MemoryRepository
import com.zaltetor.huibrain2.data.TurnRepository
import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.model.ImagePromptGate
import com.zaltetor.huibrain2.model.ImageRejectedException
import com.zaltetor.huibrain2.model.ModelGateway
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln

/**
 * 工具台：模型工具的执行体共用的依赖、本轮状态（读过规范、预排过、本轮图表、出图尺寸……）、
 * 成品生产线（PPT / Word / Excel）与各类工具结果的成文。[attachExecutors] 把非项目类工具登记进 [CapabilityRegistry]。
 */
class ToolDesk(
    val gateway: ModelGateway,
    turns: TurnRepository,
    knowledgeRepo: Lazy<KnowledgeRepository>,
    knowledgeSearch: Lazy<KnowledgeSearchRepository>,
    chatSearch: Lazy<ChatSearchRepository>,
    memoryRepo: Lazy<MemoryRepository>,
    val assets: AssetSource,
    private val images: ImagePort,
    val filesDir: File,
    private val exportDir: () -> File,
    /** 出图选项那一排是否显示（ask_image_options 打开它）。 */
    val imageOptionsVisible: StateCell<Boolean>,
    val phaseBar: PhaseBar,
    private val activeProject: () -> File?,
    private val projectImages: ProjectImages,
    val isDesktop: Boolean,
) {
    /** 项目文件夹里的图片：是否在项目里，按名字找图。 */
    interface ProjectImages {
        fun inProject(): Boolean
        fun find(name: String): File?
    }

    /** 交给生产线的图表池：本轮新画的排在前 [fresh] 张，其后是取回沿用的。 */
    data class ChartPool(val charts: List<ChartSpec>, val fresh: Int)

    /**
     * The repositories passed as Lazy are only resolved when these delegated properties are first
     * read, so constructing the desk does not force them.
     */
    val repository: TurnRepository = turns
    val knowledgeRepository: KnowledgeRepository by knowledgeRepo
    val knowledgeSearch: KnowledgeSearchRepository by knowledgeSearch
    val chatSearch: ChatSearchRepository by chatSearch
    val memoryRepository: MemoryRepository by memoryRepo

    /**
     * The ledger gets successful traces and resend times directly from the turn repository.
     */
    val ledger = OutputLedger(object : OutputLedger.Source {
        override suspend fun okTraces(toolNames: List<String>) = turns.getOkTraces(toolNames)
        override suspend fun resentAt(turnId: String) = turns.getResentAt(turnId)
    })

    private val imageFinder = ImageFinder(assets, filesDir, projectImages)

    // ===== 本轮状态 =====
    @Volatile var pptSpecReadThisTurn = false
    @Volatile var pptPreviewedThisTurn = false
    @Volatile var wordSpecReadThisTurn = false
    @Volatile var letterWrittenThisTurn = false
    /**
     * restartTurn leaves this value alone, and beginTurn overwrites it, possibly with null.
     */
    @Volatile var pendingImageSize: String? = null
    /** 本轮 render_chart 画好的图表，按先后。 */
    val chartsThisTurn: MutableList<ChartSpec> = java.util.Collections.synchronizedList(mutableListOf())
    /** 本轮取回（get_output_source / edit_output）沿用的图表名单，最新的在最前。 */
    val retrievedChartsThisTurn: MutableList<List<ChartSpec>> = java.util.Collections.synchronizedList(mutableListOf())

    /** 新一轮开始：清掉上一轮的状态，记下用户选的出图尺寸。 */
    fun beginTurn(imageSize: String?) {
        // Reuses the full reset from restartTurn, then records the new size, so passing null also
        // drops the previous turn's size.
        restartTurn()
        pendingImageSize = imageSize
    }

    /** 同一轮重新生成：状态清零，出图尺寸不变。 */
    fun restartTurn() {
        pptSpecReadThisTurn = false
        pptPreviewedThisTurn = false
        wordSpecReadThisTurn = false
        letterWrittenThisTurn = false
        chartsThisTurn.clear()
        retrievedChartsThisTurn.clear()
        // Posting false hides the image-options row, which ask_image_options may have opened
        // earlier.
        imageOptionsVisible.post(false)
    }

    /**
     * Fresh charts come first, then every retrieved list flattened in stored order, then base.
     * distinct keeps the first occurrence, so a chart that was both drawn and retrieved stays
     * among the fresh ones. For example, fresh [A,B], retrieved [[B,C]] and base [D] give
     * [A,B,C,D] with fresh 2.
     */
    fun chartPool(base: List<ChartSpec> = emptyList()): ChartPool {
        val fresh = chartsThisTurn.toList()
        return ChartPool((fresh + retrievedChartsThisTurn.toList().flatten() + base).distinct(), fresh.size)
    }

    // ===== 生产线 =====

    suspend fun producePpt(md: String, title: String, pool: ChartPool): String {
        // A blank title falls back to one derived from the markdown; name is also the stem used
        // for versioning.
        val name = title.ifBlank { PptBuilder.titleOf(md) }
        // pics maps each mark name to a file path, and own collects every drawn picture or found
        // picture that is not from the library; own becomes ownImagePaths.
        val pics = ArrayList<Pair<String, String>>()
        val own = HashSet<String>()
        var notDrawn = 0
        // 内容图填空记号（页码｜标题｜画面）按那一页空地的宽高比现画；其余内容图按名称找图。
        val ratios = PptLayoutReport.fillRatios(md, pool.charts, pool.fresh)
        // Marks are deduplicated by name, so a picture used on several slides is drawn or looked
        // up only once.
        for (mark in PptPaginator.imageMarksOf(md, ratios).distinctBy { it.name }) {
            val fill = PptPaginator.parseFillMark(mark.name)
            // A fill mark never aborts the build: a failed drawing only counts toward notDrawn,
            // and that area stays blank.
            if (fill != null) {
                drawPicture(fill.name, mark.ratio)?.let { pics += mark.name to it; own += it } ?: notDrawn++
                continue
            }
            // A named picture that cannot be found aborts the whole PPT with the finder's miss
            // text, and nothing is written.
            when (val r = imageFinder.find(mark.name)) {
                is ImageFinder.Result.Ok -> { pics += mark.name to r.path; if (!r.fromLibrary) own += r.path }
                else -> return imageFinder.missText(mark.name) + "这次没有生成。"
            }
        }
        // 卡片图按 (页下标, 卡片下标) 配，页与 PptBuilder 排出的一致：[卡片图:] 写的是图名就用那张图，
        // 否则照它（没标的卡照卡片文字）现画。
        val cards = HashMap<Pair<Int, Int>, String>()
        // Pagination uses the same md, charts, pics and fresh count that PptBuilder.build
        // receives, so the (slide, card) keys match its slides.
        val slides = PptSlideWriter.stripUnfittable(PptPaginator.paginate(md, pool.charts, pics, pool.fresh)).slides
        for (need in PptPaginator.cardImageNeeds(slides)) {
            val found = imageFinder.find(need.title) as? ImageFinder.Result.Ok
            // A card first tries a picture named by its title. Otherwise it draws from the title
            // and support joined by a full-width colon, with blank parts dropped; a title with
            // empty support draws from the title alone.
            val path = found?.path ?: drawPicture(listOf(need.title, need.support).filter { it.isNotBlank() }.joinToString("："), CARD_RATIO)
            // A card without a picture is simply left out of cards and does not abort the build.
            if (path == null) { notDrawn++; continue }
            cards[need.slideIndex to need.cardIndex] = path
            // Only found library pictures are kept out of own; drawn paths, where found is null,
            // are always added.
            if (found?.fromLibrary != true) own += path
        }
        val dir = exportDir()
        // version is the first number with no existing file for this stem and extension, so
        // earlier files survive.
        val file = PptBuilder.build(
            assets, images, dir, md, pool.charts, pics, cards, fileName = name,
            chartFresh = pool.fresh, version = nextVersion(dir, PptBuilder.stemOf(name), "pptx"), ownImagePaths = own,
        ) ?: return "PPT 没能生成，请检查文稿后再试一次。"
        // lastLost lists pages whose card pictures were incomplete in the build just made.
        val lost = PptBuilder.lastLost
        // Warnings are placed before the success line, so the model reads the gaps first.
        val note = buildString {
            if (notDrawn > 0) append("有 $notDrawn 张配图没能画出来，那几处留白。")
            if (lost.cardPages.isNotEmpty()) append("第 ${lost.cardPages.joinToString("、")} 页的卡片图没配齐，整页不配卡片图。")
        }
        return note + produced("PPT", file)
    }

    /** 为 PPT 现画一张配图，尺寸取与 [ratio]（宽/高）最接近的出图规格；没画成（含审核不过）→ null。 */
    private suspend fun drawPicture(prompt: String, ratio: Float): String? {
        // Blank prompts and prompts the gate rejects skip generation and count as not drawn.
        if (prompt.isBlank() || !ImagePromptGate.check(prompt).passed) return null
        // Picks the spec whose w*h size is closest in log ratio, so 2:1 and 1:2 are equally far
        // from 1:1. For a ratio of 4/3, a spec sized 1024*768 would score 0.
        val size = ImageOptions.SPECS.minByOrNull { spec ->
            val (w, h) = spec.size.split('*').map { it.toFloat() }
            abs(ln(w / h) - ln(ratio))
        }?.size
        return try {
            // Only ImageRejectedException becomes null here; other exceptions from generateImage
            // reach the caller.
            ImageStore.save(filesDir, gateway.generateImage(prompt, size).imageBytes)?.absolutePath
        } catch (e: ImageRejectedException) {
            null
        }
    }

    suspend fun produceWord(md: String, title: String, pool: ChartPool): String {
        val name = title.ifBlank { PptBuilder.titleOf(md) }
        val pics = HashMap<String, String>()
        // Word pictures are keyed by imageKeyOf of each mark and are never drawn; one missing
        // picture aborts the document.
        for (key in MarkdownRules.IMAGE_MARK.findAll(md).map { MarkdownRules.imageKeyOf(it.groupValues[1]) }.distinct()) {
            when (val r = imageFinder.find(key)) {
                is ImageFinder.Result.Ok -> pics[key] = r.path
                else -> return imageFinder.missText(key) + "这次没有生成。"
            }
        }
        val dir = exportDir()
        val file = DocxBuilder.build(dir, md, name, pool.charts, images, nextVersion(dir, DocxBuilder.stemOf(name), "docx"), pics)
            ?: return "Word 文档没能生成，请检查文稿后再试一次。"
        return produced("Word 文档", file)
    }

    suspend fun produceExcel(json: String, title: String): String {
        // The JSON is checked before the export directory is touched, so bad data creates no file
        // and uses no version number.
        if (!XlsxBuilder.parses(json)) return "表格数据的格式不对，没有生成。请按 sheets（name、header、rows）重新给出数据。"
        val dir = exportDir()
        val file = XlsxBuilder.build(dir, json, title, nextVersion(dir, XlsxBuilder.stemOf(title), "xlsx"))
            ?: return "Excel 表格没能生成，请检查数据后再试一次。"
        return produced("Excel 表格", file)
    }

    /** 同名文件已在就往后编版本号，不覆盖以前的成品。 */
    private fun nextVersion(dir: File, stem: String, ext: String): Int =
        generateSequence(1) { it + 1 }.first { !OoxmlPackage.versionedFile(dir, stem, ext, it).exists() }

    /** 生产成功的回报：文件名 + 成品记号 + 落盘路径（数据层取路径前的记号之后的全部）。 */
    private fun produced(what: String, file: File): String =
        "${what}已经做好，文件名：${file.name}。已记进成品台账；要给用户就用 send_output 推过去。" +
            OUTPUT_MARK + OutputLedger.PATH_MARK + file.absolutePath

    /** 把一份已有成品原件推给用户的回报。 */
    fun sentLine(output: OutputLedger.Output): String =
        "已经把「${output.fileName}」（编号 ${output.id}）发给用户，附在你这条回复下面。" + OutputLedger.PATH_MARK + output.path

    // ===== 结果成文 =====

    fun buildSearchResultText(content: String, sources: List<Pair<String, String>>): String {
        // The reply is treated as empty only when both the answer and the sources are empty; a
        // blank answer with sources still lists them.
        if (content.isBlank() && sources.isEmpty()) return "没搜到相关结果。"
        // Sources are numbered from 1, and a blank title shows the URL in its place.
        val list = sources.mapIndexed { i, (title, url) -> "${i + 1}. ${title.ifBlank { url }}  $url" }
        return content.trim() + if (list.isEmpty()) "" else "\n\n来源：\n" + list.joinToString("\n")
    }

    suspend fun buildKnowledgeSearchText(outcome: KnowledgeSearchRepository.Outcome): String {
        // Each problem goes on its own line in parentheses and is appended even to the no-hits
        // reply.
        val problems = outcome.problems.joinToString("") { "\n（$it）" }
        if (outcome.hits.isEmpty()) return "知识库里没找到相关内容。$problems"
        // A failing catalog read is swallowed, so hits still print, labeled as unnamed documents.
        val titles = runCatching { knowledgeRepository.getCatalogForModel().associate { it.docId to it.title } }.getOrDefault(emptyMap())
        // chunkIndex is shown 1-based, so chunk 0 prints as segment 1.
        return "在知识库里找到 ${outcome.hits.size} 段相关内容：\n\n" + outcome.hits.mapIndexed { i, h ->
            val doc = h.chunk.sourceDocumentId
            "【${i + 1}】《${titles[doc] ?: "未命名资料"}》（资料编号 $doc，第 ${h.chunk.chunkIndex + 1} 段）\n${h.chunk.content}"
        }.joinToString("\n\n") + problems
    }

    fun buildChatSearchText(outcome: ChatSearchRepository.Outcome): String {
        val problems = outcome.problems.joinToString("") { "\n（$it）" }
        // The reply is empty only when message hits and tool hits are both empty.
        if (outcome.hits.isEmpty() && outcome.toolHits.isEmpty()) return "没找到相关的聊天记录。$problems"
        // Any role other than user or tool_trace is labeled as the assistant.
        val chats = outcome.hits.map { h ->
            val who = when (h.event.role) { "user" -> "用户"; "tool_trace" -> "工具记录"; else -> "小慧" }
            "【${OutputLedger.minuteOf(h.event.timestamp)}｜$who】\n${h.event.content}"
        }
        // Tool hits show clipped arguments and results; the clip note carries the full length,
        // which fetch_tool_result uses to find the record.
        val tools = outcome.toolHits.map { t ->
            "【${OutputLedger.minuteOf(t.startedAt)}｜工具 ${t.toolName}】\n" +
                TurnRepository.TRACE_ARGS_LABEL + clip(t.argumentsJson, TurnRepository.TOOL_ARGS_TRUNCATED) + "\n" +
                TurnRepository.TRACE_RESULT_LABEL + clip(t.resultSummary, TurnRepository.TOOL_RESULT_TRUNCATED)
        }
        // Message hits are always listed before tool hits, whatever their times.
        return "翻到 ${chats.size + tools.size} 处相关的聊天：\n\n" + (chats + tools).joinToString("\n\n") + problems
    }

    fun buildToolResultText(found: List<TurnRepository.FullText>): String {
        if (found.isEmpty()) return "没找到这个字数的记录。请核对短期记忆或会话原文里写的「内容共 N 字」或「结果共 N 字」。"
        // Each record shows either its full arguments or its full result, chosen by isArguments,
        // without clipping.
        return found.joinToString("\n\n") { f ->
            val head = "【${OutputLedger.minuteOf(f.trace.startedAt)}｜工具 ${f.trace.toolName}】"
            if (f.isArguments) "$head\n${TurnRepository.TRACE_ARGS_LABEL}${f.trace.argumentsJson}"
            else "$head\n${TurnRepository.TRACE_RESULT_LABEL}${f.trace.resultSummary}"
        }
    }

    /** 长文只收开头，后面注明全长，好用 fetch_tool_result 取回。 */
    private fun clip(text: String, template: String): String =
        if (text.length <= CLIP_CHARS) text else text.take(CLIP_CHARS) + template.format(text.length)

    // ===== 参数小工具 =====

    /** 参数里的成品编号；解析不出或不是正数时为 null。 */
    fun outputIdOf(json: String): Long? =
        runCatching { org.json.JSONObject(json).optLong("id", 0L) }.getOrDefault(0L).takeIf { it > 0L }

    /** [date]（年-月-日）与 [millis] 是否同一天（本地时区）。 */
    fun sameDay(date: String, millis: Long): Boolean =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis)) == normalizeDate(date)

    /**
     * Takes a four-digit year, then a one- or two-digit month and day, with any non-digit
     * separators, and zero-pads them to yyyy-MM-dd. No match gives null, which never equals the
     * formatted day in sameDay.
     */
    private fun normalizeDate(raw: String): String? = Regex("""(\d{4})\D+(\d{1,2})\D+(\d{1,2})""").find(raw)?.destructured
        ?.let { (y, m, d) -> "%s-%02d-%02d".format(y, m.toInt(), d.toInt()) }

    /** 当前项目文件夹；没进项目为 null。 */
    fun projectDir(): File? = activeProject()

    /** 把除项目工具外的全部工具执行体登记进 [CapabilityRegistry]。 */
    fun attachExecutors() {
        // Every executor except GuideExecutor receives this desk, so all of them share its
        // per-turn state.
        val all = mapOf(
            "web_search" to WebSearchExecutor(this),
            "read_webpage" to ReadWebpageExecutor(this),
            "get_knowledge_catalog" to CatalogToolExecutor(this),
            "read_knowledge_document" to ReadDocToolExecutor(this),
            "search_knowledge" to SearchKnowledgeExecutor(this),
            "render_chart" to RenderChartExecutor(this),
            "read_ppt_spec" to SpecExecutor(this, ppt = true),
            "preview_ppt_layout" to PptLayoutExecutor(this),
            "generate_ppt" to PptProducerExecutor(this),
            "read_word_spec" to SpecExecutor(this, ppt = false),
            "export_word" to WordExportExecutor(this),
            "export_excel" to ExcelExportExecutor(this),
            "find_output" to OutputQueryExecutor(this),
            "send_output" to SendOutputExecutor(this),
            "get_output_source" to RetrieveOutputExecutor(this),
            "edit_output" to OutputEditExecutor(this),
            "read_user_guide" to GuideExecutor,
            "write_to_developer" to LetterExecutor(this),
            "ask_image_options" to ImageOptionsExecutor(this),
            "generate_image" to GenerateImageExecutor(this),
            "save_to_knowledge" to SaveKnowledgeExecutor(this),
            "search_chat_history" to ChatHistorySearchToolExecutor(this),
            "fetch_tool_result" to FetchToolResultToolExecutor(this),
            "recall_user_profile" to RecallExecutor(this),
            "manage_memory" to ManageMemoryExecutor(this),
        )
        // Each pair is attached under its tool id.
        all.forEach { (id, executor) -> CapabilityRegistry.attachExecutor(id, executor) }
    }

    companion object {
        /** 新成品记号：生产线产出了一份新文件（改稿执行体据此把图表名单提到最前）。 */
        const val OUTPUT_MARK = "\u0001OUT:"
        /**
         * Text longer than 300 characters keeps its first 300, followed by the template's
         * full-length note.
         */
        private const val CLIP_CHARS = 300
        /** 卡片图现画的宽高比（版位按比例裁切）。 */
        private const val CARD_RATIO = 4f / 3f
    }
}

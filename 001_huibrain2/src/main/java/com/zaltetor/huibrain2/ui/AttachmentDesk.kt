/*
 * Holds the chat's pending attachments until each one has text or a failure: documents go through
 * DocumentParser, and images and PDFs get vision-model descriptions with at most 8 calls in flight
 * per batch or per PDF. Each attach method returns early unless the chat is Idle. It then launches
 * on the injected scope, appends entries that have neither text nor failure, and later replaces
 * each one by id. Finally it calls refreshAttachmentPhase to restate the phase bar. Sending builds
 * one message from the ready entries, passes it through engine.admitUpload, clears the list and
 * hands the message to engine.sendMessage.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.core.platform.SourceRef
import com.zaltetor.huibrain2.core.platform.StateCell
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.utils.DocumentParser
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * 附件工作台 —— 解析 / 识别输入附件直到就绪：文档解析、图片与 PDF 的视觉识别
 * （并发限流 8）、发送前消息组装、移除条目时删除其保留文件。
 * 状态 cell / PhaseBar / ChatEngine 经构造注入。
 */
class AttachmentDesk(
    private val scope: CoroutineScope,
    private val gateway: ModelGateway,
    internal val source: SourceReader,
    internal val attachments: StateCell<List<Attachment>>,
    private val chatState: StateCell<ChatState>,
    private val userNotice: StateCell<String?>,
    internal val phaseBar: PhaseBar,
    private val engine: ChatEngine,
    internal val filesDir: File? = null,
) {

    // 附件列表的读写视图：读取与写入都直接落到注入的 cell 上
    internal val _attachments = AttachmentListAccessor(this)

    companion object {
        // Tag passed to every FileLogger call in this class.
        private const val TAG = "ChatViewModel"

        /** 文件打不开时写入条目的失败提示。 */
        const val DOCUMENT_READ_FAILED = "这个文件没能打开，请确认文件还在、格式没问题，再试一次。"

        /** 附件全文头「【我发来一份文档：{name}】」。 */
        const val DOCUMENT_MESSAGE_TEMPLATE = "【我发来一份文档：{name}】\n\n{content}"

        /** 其余附件标记行模板（图片 / PDF）。 */
        const val IMAGE_MARKER_TEMPLATE = "[Images {n}]"
        const val PDF_MARKER_TEMPLATE = "[PDF {n}]"

        /** 图片与 PDF 共用的 30 页总上限（图片每张 1 页，PDF 按页数）。 */
        const val ATTACH_PAGE_LIMIT = 30
        // Set on userNotice when a batch would push usedPages past ATTACH_PAGE_LIMIT; nothing from
        // that batch is added.
        const val ATTACH_OVER_LIMIT = "对不起，您选择的文档总页数已超限。"

        /** PDF 超 30 页只拦本份。 */
        const val PDF_TOO_MANY_PAGES = "对不起！您的文件页数超过30页，无法解析，请处理后再传。"
        // attachPdfs uses this for every open result that is not PdfOpen.Ready.
        const val ENCRYPTED_PDF = "对不起！所选文档中有加密件，请您处理。"

        /** 就绪附件的文件名清单（JSON）：有保留文件的填 {"name","image"}。 */
        fun namesJson(ready: List<Attachment>): String =
            JSONArray(ready.map { a ->
                a.kept?.let { JSONObject().put("name", a.fileName).put("image", it) } ?: a.fileName
            }).toString()

        /** 单份 20 万字符上限判定（按码点计）。 */
        fun isOverLimit(text: String): Boolean = text.codePointCount(0, text.length) > ChatEngine.UPLOAD_CHAR_LIMIT

        /** 已用页数：图片与 PDF 按页数计，文档不计。 */
        fun usedPages(list: List<Attachment>): Int =
            list.filter { it.kind != AttachmentKind.DOCUMENT }.sumOf { it.pageCount }
    }

    // ---------- 附件 ----------

    /** 一份待发文件，identity = id（同名文件可并存）。 */
    data class Attachment(
        val id: String,
        val fileName: String,
        val kind: AttachmentKind = AttachmentKind.DOCUMENT,
        /** 图片条目的来源引用；文档 / PDF 无。 */
        val preview: SourceRef? = null,
        /** 图片 1 页、PDF 实际页数、文档为 0。 */
        val pageCount: Int = 0,
        val text: String? = null,
        val failure: String? = null,
        /** 失败是「单份 20 万字符超限」，不计入失败清单。 */
        val overLimit: Boolean = false,
        /** 发出图片另存到本地后的引用；移除条目时一并删除。 */
        val kept: String? = null,
    ) {
        /**
         * An entry that failed, including an over-limit one, is neither parsing nor ready, so it
         * never reaches the composed message.
         */
        val parsing: Boolean get() = text == null && failure == null
        val ready: Boolean get() = text != null
    }

    /** 附件识别通道分流。 */
    enum class AttachmentKind {
        /** DocumentParser 文本抽取。 */
        DOCUMENT,
        /** 视觉描述；每张记 1 页。 */
        IMAGE,
        /** 逐页视觉描述；按页数记。 */
        PDF,
    }

    /** 上传文档并逐份解析：失败或超限写入条目。 */
    fun attachDocuments(uris: List<SourceRef>, mimeTypes: List<String?>) {
        // Attaching is refused while a reply is in progress, and an empty pick changes nothing,
        // not even the phase bar.
        if (chatState.value !is ChatState.Idle) return
        if (uris.isEmpty()) return
        phaseBar.setPhase("document_upload")
        scope.launch {
            // Each pending item pairs a (id, source ref, name) triple with its mime type.
            val items = withContext(Dispatchers.IO) { attachDocumentsPending(uris, this@AttachmentDesk, mimeTypes) }
            val current = _attachments.value ?: emptyList()
            // Placeholders go in before any parsing, so the list immediately shows every file as
            // parsing.
            _attachments.value = current + items.map { (k, _) -> Attachment(k.first, k.third) }
            items.forEach { (k, mime) ->
                val (id, u, name) = k
                // Cancellation is rethrown so that cancelling the scope stops the loop. Any other
                // exception becomes null and turns into DOCUMENT_READ_FAILED.
                val extracted = try {
                    // Documents are extracted one at a time in list order, outside the
                    // withContext(IO) block above.
                    DocumentParser.extract(source, u, mime, name)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    FileLogger.e(TAG, "文档解析失败：" + e.javaClass.simpleName)
                    null
                }
                updateAttachment(id) {
                    when {
                        extracted == null -> it.copy(failure = DOCUMENT_READ_FAILED)
                        // A problem string reported by the parser becomes the entry's failure text
                        // as is.
                        extracted.problem != null -> it.copy(failure = extracted.problem)
                        else -> withText(it, extracted.text)
                    }
                }
            }
            refreshAttachmentPhase()
        }
    }

    /** 图片导入：先查总页数预算，再并发识别（限流 8）。 */
    fun attachImages(uris: List<SourceRef>, enableThinking: Boolean) {
        if (chatState.value !is ChatState.Idle) return
        if (uris.isEmpty()) return
        val total = uris.size
        // Each image costs one page and documents cost none. For example, 25 used pages plus 6
        // images is 31, which exceeds 30, so the whole pick is rejected.
        if (usedPages(_attachments.value ?: emptyList()) + total > ATTACH_PAGE_LIMIT) {
            userNotice.set(ATTACH_OVER_LIMIT)
            return
        }
        // Shows 1 of total before anything finishes, because the label counts the image currently
        // being worked on.
        reportImageProgress(finished = 0, total = total)
        scope.launch {
            val items = withContext(Dispatchers.IO) { attachImagesPending(uris, this@AttachmentDesk) }
            val current = _attachments.value ?: emptyList()
            _attachments.value = current + items.map { (id, u, name) ->
                Attachment(id = id, fileName = name, kind = AttachmentKind.IMAGE, preview = u, pageCount = 1)
            }
            // A new semaphore per call, so two overlapping batches could together run up to 16
            // recognitions.
            val limit = Semaphore(8)
            // coroutineScope suspends until every child launched inside has finished, so the phase
            // refresh below sees final states.
            coroutineScope { attachImagesAll(items, limit, this@AttachmentDesk, Ref.IntRef(), total, enableThinking) }
            refreshAttachmentPhase()
        }
    }

    /** PDF 导入：打开后判加密与页数，超出总预算整批拒绝，其余逐份识别。
     *  页数在打开后、识别前登记。 */
    fun attachPdfs(uris: List<SourceRef>, enableThinking: Boolean) {
        if (chatState.value !is ChatState.Idle) return
        if (uris.isEmpty()) return
        phaseBar.setPhase("document_recognize")
        scope.launch {
            // Yields (source ref, name, open result) triples for every picked PDF.
            val opened = withContext(Dispatchers.IO) { PdfOpenTask(uris, this@AttachmentDesk)() }
            // 预估新增页数（加密 / >30 页按 0，与逐份登记口径一致）
            val incoming = opened.sumOf { (_, _, r) ->
                when (r) {
                    is SourceReader.PdfOpen.Ready -> if (r.pageCount > ATTACH_PAGE_LIMIT) 0 else r.pageCount
                    else -> 0
                }
            }
            // For example, 20 used pages plus PDFs of 8 and 5 pages gives 33, so the whole batch
            // is rejected. A 40-page PDF adds 0 here and is still listed, but as a failure.
            if (usedPages(_attachments.value ?: emptyList()) + incoming > ATTACH_PAGE_LIMIT) {
                userNotice.set(ATTACH_OVER_LIMIT)
                refreshAttachmentPhase()
                // The phase was switched to document_recognize before opening, so it must be
                // restated even when the batch is rejected.
                return@launch
            }
            val items = opened.map { (u, name, result) ->
                val id = UUID.randomUUID().toString()
                // Open failures are checked before page count, so an unreadable file never reaches
                // the page test.
                val a = when {
                    result !is SourceReader.PdfOpen.Ready -> Attachment(
                        id, name, kind = AttachmentKind.PDF,
                        failure = ENCRYPTED_PDF,
                    )
                    result.pageCount > ATTACH_PAGE_LIMIT -> Attachment(
                        id, name, kind = AttachmentKind.PDF,
                        failure = PDF_TOO_MANY_PAGES,
                    )
                    else -> Attachment(
                        id, name, kind = AttachmentKind.PDF,
                        pageCount = result.pageCount,
                    )
                }
                Triple(id, u, a)
            }
            // Only readable PDFs within the limit carry a pageCount, so failed entries add nothing
            // to usedPages.
            _attachments.value = (_attachments.value ?: emptyList()) + items.map { it.third }
            // PDFs are recognised one after another; only the pages within a single PDF run
            // concurrently.
            items.forEach { (id, u, a) ->
                if (a.failure == null) {
                    val text = recognizePdf(u, a.pageCount, enableThinking, a.fileName)
                    updateAttachment(id) {
                        // A null result comes from a page read failure or from every page
                        // description being empty.
                        if (text == null) it.copy(
                            failure = "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！"
                        ) else withText(it, text)
                    }
                }
            }
            refreshAttachmentPhase()
        }
    }

    /** 一份 PDF 的并发页识别（限流 8，按页序拼接；任一页读取失败整份失败）。 */
    private suspend fun recognizePdf(uri: SourceRef, pageCount: Int, enableThinking: Boolean, fileName: String): String? {
        // The limit applies to this PDF only; the next PDF gets its own semaphore.
        val limit = Semaphore(8)
        // Slots are indexed by page, so the output keeps page order whatever order the
        // recognitions finish in.
        val pages = arrayOfNulls<String>(pageCount)
        val readFailed = Ref.BooleanRef()
        PageRecognizeAll(pageCount, limit, readFailed, pages, this, enableThinking, uri, fileName)()
        // A page that cannot be read or recognised fails the whole PDF.
        if (readFailed.element) return null
        // Pages without a description are dropped but the numbering keeps the real index. For
        // example, "a", null, "c" gives "[PDF 1]\na\n\n[PDF 3]\nc".
        val texts = pages.mapIndexed { p, desc -> desc?.let { "[PDF ${p + 1}]\n$it" } }
        // An all-blank result returns null, which attachPdfs records as a failure.
        return texts.filterNotNull().joinToString("\n\n").takeIf { it.isNotBlank() }
    }

    /** 移除条目，并删除其保留文件。 */
    fun removeAttachment(id: String) {
        // The entry is looked up before filtering so its kept reference is still available for
        // deletion.
        val gone = (_attachments.value ?: emptyList()).find { it.id == id }
        _attachments.value = (_attachments.value ?: emptyList()).filterNot { it.id == id }
        // The stored file is deleted only when the entry had one and filesDir was supplied.
        gone?.kept?.let { filesDir?.let { d -> ImageStore.deleteSent(d, it) } }
        refreshAttachmentPhase()
    }

    /** 文本就绪：超 20 万字符则记为超限失败。 */
    internal fun withText(a: Attachment, text: String): Attachment =
        if (isOverLimit(text)) {
            // The length is counted in code points, so a surrogate-pair character counts once. The
            // text is discarded, and overLimit lets the phase bar report this case separately from
            // other failures.
            a.copy(failure = "您上传的内容已超限，小慧的识别上限为20万字。", overLimit = true)
        } else {
            a.copy(text = text)
        }

    // ---------- 保留缓存（发出图片的本地另存）----------

    /** 把发出的图片另存到本地；无 filesDir 或另存失败时返回 null。 */
    internal suspend fun keepSent(uri: SourceRef): String? {
        // Without a files directory nothing is saved, and no warning is logged.
        val dir = filesDir ?: return null
        return withContext(Dispatchers.IO) {
            val kept = try {
                // A null JPEG from the source skips saving and yields null.
                source.jpeg(uri, 1600)?.let { ImageStore.saveSent(dir, it) }
            } catch (e: Exception) {
                // Cancellation must propagate; every other failure just means no kept copy.
                if (e is CancellationException) throw e
                null
            }
            kept.also {
                if (it == null) FileLogger.w(TAG, "发出的图片没另存成，气泡里照旧显示图标")
            }
        }
    }

    /** 单图视觉描述：读 JPEG → callVision。 */
    internal suspend fun recognizeImage(uri: SourceRef, enableThinking: Boolean): String? {
        // An unreadable image is logged and gives null, without calling the model.
        val bytes = source.visionJpeg(uri) ?: run {
            FileLogger.w(TAG, "图片读取失败，这一张放弃")
            return null
        }
        return callVision(bytes, enableThinking)
    }

    /** 视觉描述：重试时把原因显示到阶段条；空白回复与失败都返回 null。 */
    internal suspend fun callVision(bytes: ByteArray, enableThinking: Boolean): String? =
        try {
            // One image per call. Each retry puts its reason on the phase bar, or the catalogue's
            // retrying label, or an empty string.
            val reply = gateway.vision(
                images = listOf(bytes),
                prompt = "必须完整识别图片内容，对图上所有信息进行完整无损地呈现与描述，并保持所呈现或描述内容在图片中的结构和位置关系，尤其是图形和表格等内容。如果图片中包含流程图、结构图和示意图等图形，或公式及方程等，必须对这些结构化内容进行精准描述及客观呈现，如果是流程图，按步骤顺序列出每个节点和走向关系；如果是结构图，列出各部件名称及相互关系；如果是示意图，必须详细阐述图形所表达的机制或原理；如果是公式或方程，必须进行分析与讲解。如果图片中有模糊不清、残缺不全的地方，或者图表过于复杂、无法完整识别，要在识别结果的最开头单独写一行“〔识别提示：……〕”，用一句话说明是什么情况。",
                enableThinking = enableThinking,
                onRetry = { _, reason ->
                    phaseBar.showPhase(reason ?: PhaseCatalog.labelOf("retrying") ?: "", active = true)
                },
            ).text
            // Blank replies count as failures, just like exceptions.
            reply.ifBlank { null }
        } catch (e: CancellationException) {
            // 取消必须再抛，否则取消语义丢失
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "视觉识别失败：" + e.javaClass.simpleName)
            null
        }

    /** 图片识别聚合进度。 */
    internal fun reportImageProgress(finished: Int, total: Int) {
        // For example, finished=3 and total=5 puts 4 for {N} and 5 for {M}. When finished=5, the
        // value is capped at 5.
        val n = (finished + 1).coerceAtMost(total)
        val template = PhaseCatalog.labelOf("image_recognize") ?: ""
        phaseBar.liveLine(
            "image_recognize",
            template.replace("{N}", n.toString()).replace("{M}", total.toString()),
        )
    }

    /**
     * If the id is no longer present, for instance removed while it was parsing, the list is
     * rewritten unchanged.
     */
    internal fun updateAttachment(id: String, transform: (Attachment) -> Attachment) {
        _attachments.value = (_attachments.value ?: emptyList()).map { if (it.id == id) transform(it) else it }
    }

    /**
     * The cases are checked in order, so a parsing entry hides any failures, and ordinary failures
     * hide over-limit ones.
     */
    private fun refreshAttachmentPhase() {
        val list = _attachments.value ?: emptyList()
        when {
            list.isEmpty() -> phaseBar.backToIdle()
            list.any { it.parsing } -> phaseBar.setPhase("document_upload")
            // 超限单份不计入失败清单
            list.any { it.failure != null && !it.overLimit } -> {
                // For example, two unreadable files and one over-limit file show {N} as 2.
                val n = list.count { it.failure != null && !it.overLimit }
                val template = PhaseCatalog.labelOf("document_failed") ?: ""
                phaseBar.showPhase(template.replace("{N}", n.toString()), active = false)
            }
            // 失败的只有超限条目
            list.any { it.overLimit } -> {
                val template = PhaseCatalog.labelOf("document_over_limit") ?: ""
                val n = list.count { it.overLimit }
                phaseBar.showPhase(template.replace("{N}", n.toString()), active = false)
            }
            else -> {
                val template = PhaseCatalog.labelOf("document_ready") ?: ""
                phaseBar.showPhase(template, active = false)
            }
        }
    }

    /**
     * Any failure, even an over-limit one, blocks sending here. sendWithAttachments itself just
     * drops entries that are not ready.
     */
    fun canSendWithAttachments(): Boolean {
        val list = _attachments.value ?: emptyList()
        return list.isNotEmpty() && !list.any { it.parsing } && !list.any { it.failure != null } && list.any { it.ready }
    }

    /** 附带就绪附件发送：admitUpload 未过即止；过了清空附件列表再发送。 */
    fun sendWithAttachments(userText: String) {
        // Failed and still-parsing entries are left out of the message.
        val ready = (_attachments.value ?: emptyList()).filter { it.ready }
        if (ready.isEmpty()) return
        if (chatState.value !is ChatState.Idle) return
        val message = composeMessage(userText, ready)
        // When the engine refuses the upload, the list stays as it is so the user can adjust it.
        if (!engine.admitUpload(message)) return
        // Built from the ready list before the list is cleared.
        val names = namesJson(ready)
        // 条目列表即刻清空
        _attachments.value = emptyList()
        engine.sendMessage(message, names, userText)
    }

    /** 发送前判定：无就绪附件直接放行，否则按组装后的消息做 admitUpload。 */
    fun admitSend(userText: String): Boolean {
        val ready = (_attachments.value ?: emptyList()).filter { it.ready }
        // With nothing ready there is no attachment content to check, so plain text always passes.
        if (ready.isEmpty()) return true
        return engine.admitUpload(composeMessage(userText, ready))
    }

    /** 发送消息体拼装：用户文本 / 文档段 / 图片与 PDF 段 / 标记行，空白行分隔，
     *  空白段略去；标记行为 [Images n] [PDF n]。 */
    private fun composeMessage(userText: String, ready: List<Attachment>): String {
        // Images and PDFs are wrapped in the same document header as documents, with their
        // description as the content.
        fun block(a: Attachment) = DOCUMENT_MESSAGE_TEMPLATE.replace("{name}", a.fileName).replace("{content}", a.text ?: "")
        val documents = ready.filter { it.kind == AttachmentKind.DOCUMENT }.joinToString("\n\n", transform = ::block)
        val visual = ready.filter { it.kind != AttachmentKind.DOCUMENT }
        val visualText = visual.joinToString("\n\n", transform = ::block)
        val markers = listOf(
            AttachmentKind.IMAGE to IMAGE_MARKER_TEMPLATE,
            AttachmentKind.PDF to PDF_MARKER_TEMPLATE,
        ).mapNotNull { (kind, template) ->
            val pages = visual.filter { it.kind == kind }.sumOf { it.pageCount }
            // For example, two ready images and a ready 12-page PDF give "[Images 2] [PDF 12]". A
            // kind with zero pages gets no marker.
            if (pages == 0) null else template.replace("{n}", pages.toString())
        }.joinToString(" ")
        // Blank sections are dropped, so a message with no user text starts directly with the
        // first attachment block.
        return listOf(userText, documents, visualText, markers).filter { it.isNotBlank() }.joinToString("\n\n")
    }
}

/*
 * Runs a batch of staged files through vision recognition or text extraction and stores the result
 * in the knowledge repository, returning a one-sentence outcome. `run` picks a path by kind: image
 * batches are recognized concurrently and joined into a single saved document, while PDF and text
 * batches are handled file by file, so a failed file only lands in the failed list. During
 * recognition a watcher coroutine samples the network, and its exception cancels every page job in
 * the same scope. When both a DAO and a task id are given, `prepareBreakpoint` registers the page
 * count and inserts one row per page, `savePage` records each result, and `restoreDonePages` reads
 * them back so a rerun skips pages already handled.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.NetworkProbe
import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.core.platform.SourceRef
import com.zaltetor.huibrain2.model.ModelError
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.utils.DocumentParser
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * 知识投喂的统一处理流水线：识别、断点续传、存库。分两类喂法——
 *  - [Kind.IMAGE]：多张图合并成**一篇**文档，统一识别后存一次；
 *  - [Kind.PDF] / [Kind.TEXT]：逐文件独立存库，一份文件失败不牵连整批。
 */
class FeedPipeline(
    internal val source: SourceReader,
    /** 把一个本地待识别文件翻成 [SourceRef]。 */
    internal val refOf: (File) -> SourceRef,
    /** 网络状态：识别途中若连着看到没网，整批挂起。 */
    internal val network: NetworkProbe,
    private val gateway: ModelGateway,
    private val repository: KnowledgeRepository,
    /** 识别阶段续传：null = 不续传；给了就落库逐张/逐页结果。 */
    private val breakpoints: FeedTaskDao? = null,
    /** 续传任务 id；为 null 时不续传。 */
    private val taskId: String? = null,
    /** 网络巡检间隔。 */
    private val watchMs: Long = WATCH_MS,
) {
    /** 识别途中连着看到没网时抛出，整批挂起。 */
    class NoNetworkException : Exception("no network")

    companion object {
        private const val TAG = "FeedPipeline"
        /**
         * Default gap between network samples in milliseconds; at 5000, two offline samples in a
         * row trip the watcher about ten seconds after the problem starts.
         */
        const val WATCH_MS = 5000L
        const val SUSPEND_AFTER_RETRIES = 3
    }

    /** 完成态附件的处理方式——决定“怎么算一篇文档”。 */
    enum class Kind { IMAGE, PDF, TEXT }

    /** 批汇总。[Outcome.Succeeded.missingPages]：识别缺失的页码（1 基页码，图片批 = 张序号）。 */
    sealed class Outcome {
        /**
         * For PDF batches `missingPages` concatenates each stored file's own 1-based page numbers
         * without a file offset, so page 2 missing in two files gives [2, 2].
         */
        data class Succeeded(
            val summary: String,
            val missingPages: List<Int> = emptyList(),
        ) : Outcome()

        data class Failed(val reason: String) : Outcome()

    }

    /** 一批完成态附件，整批喂进来跑完识别 → 存库，汇总给一句话。 */
    suspend fun run(
        files: List<File>,
        kind: Kind,
        enableThinking: Boolean,
        progress: ProgressSink,
    ): Outcome {
        // An empty batch fails here, before any page limit check or breakpoint write.
        if (files.isEmpty()) return Outcome.Failed("对不起！这份资料没能存进知识库，请稍后再试一次。")
        return when (kind) {
            Kind.IMAGE -> runImages(files, enableThinking, progress)
            Kind.PDF -> runFiles(files, isPdf = true, enableThinking, progress)
            Kind.TEXT -> runFiles(files, isPdf = false, enableThinking, progress)
        }
    }

    /**
     * 图片批：全部识别后合并成**一篇**文档存一次；单次最多 100 张。
     */
    private suspend fun runImages(
        files: List<File>,
        enableThinking: Boolean,
        progress: ProgressSink,
    ): Outcome {
        // The limit is checked before any breakpoint row is written or any image is read.
        if (files.size > FeedTexts.FEED_PAGE_LIMIT) {
            return Outcome.Failed("对不起，您选择的文档页数已超过单次可投喂数量的最高限额。")
        }
        val total = files.size
        // Both arrays are indexed by file position; `handled` true with a null page means the page
        // was tried and failed, so it is not retried.
        val pages = arrayOfNulls<String>(total)
        val handled = BooleanArray(total)
        val completed = AtomicInteger(0)
        val sem = Semaphore(FeedTexts.VISION_CONCURRENCY)
        prepareBreakpoint(total)
        // Restored pages seed the counter, so after resuming with 3 of 10 done the first label
        // already reads page 3 of 10.
        val restored = restoreDonePages(pages, handled)
        completed.set(restored)
        if (restored > 0) progress.report(pageLabel(restored, total))
        coroutineScope {
            val watcher = launch { watchNetwork() }
            // Only unhandled indices get a coroutine, and each one holds a permit while it reads,
            // recognizes and saves, so `VISION_CONCURRENCY` bounds the parallel vision calls.
            files.indices.filter { !handled[it] }.map { index ->
                launch {
                    sem.withPermit {
                        val bytes = withContext(Dispatchers.IO) { source.visionJpeg(refOf(files[index])) }
                        // Unreadable image bytes skip the model call and leave the page null,
                        // which `savePage` records as failed.
                        val text = bytes?.let { callVision(it, enableThinking, progress, { completed.get() }, total) }
                        pages[index] = text
                        handled[index] = true
                        savePage(index, text)
                        // The label counts finished pages rather than this index, because pages
                        // complete out of order.
                        progress.report(pageLabel(completed.incrementAndGet(), total))
                    }
                }
            }.joinAll()
            // The watcher loops forever, so without this cancel `coroutineScope` would never
            // return.
            watcher.cancel()
        }
        // Missing entries are reported 1-based, so a null at index 0 becomes image 1.
        val missing = (0 until total).filter { pages[it] == null }.map { it + 1 }
        val recognized = pages.filterNotNull().joinToString("\n\n")
        // When every image failed, nothing is saved.
        if (recognized.isBlank()) return Outcome.Failed("对不起！这份资料没能存进知识库，请稍后再试一次。")
        val r = repository.saveKnowledge(recognized, "document_feed", fallbackTitle = null, missingPages = missing)
        val base = if (r.duplicated) {
            "这段内容之前已经存过了，没有重复存。"
        } else {
            FeedTexts.buildSummary(
                okCount = 1,
                totalChunks = r.totalChunkCount,
                failedChunks = r.failedChunkCount,
                failedFiles = emptyList(),
                duplicatedFiles = emptyList(),
            )
        }
        // The missing-page note uses the image unit, while the PDF path leaves the unit to
        // `FeedTexts`.
        val note = if (missing.isEmpty()) "" else "\n\n" + FeedTexts.missingNote(missing, feedAt = System.currentTimeMillis(), unit = "张")
        return Outcome.Succeeded(base + note, missingPages = missing)
    }

    /** 文档/文本批：PDF 先整批打开数页数、验上限，再逐篇识别存库。 */
    private suspend fun runFiles(
        files: List<File>,
        isPdf: Boolean,
        enableThinking: Boolean,
        progress: ProgressSink,
    ): Outcome {
        var storedCount = 0; var totalChunks = 0; var failedChunks = 0
        val failedFiles = ArrayList<String>(); val duplicatedFiles = ArrayList<String>()
        val missingNotes = ArrayList<String>()
        val missingPagesAll = ArrayList<Int>()
        // All PDFs are opened up front on the IO dispatcher so the page limit applies to the whole
        // batch before any recognition starts.
        val pdfStates = if (isPdf) withContext(Dispatchers.IO) { files.map { source.pdfOpen(refOf(it)) } } else emptyList()
        // 整批总页数只算能打开的 PDF
        val totalPages = pdfStates.sumOf { if (it is SourceReader.PdfOpen.Ready) it.pageCount else 0 }
        // For a text batch `totalPages` is 0, so `prepareBreakpoint` returns early and that batch
        // keeps no breakpoint rows.
        if (totalPages > FeedTexts.FEED_PAGE_LIMIT) return Outcome.Failed("对不起，您选择的文档页数已超过单次可投喂数量的最高限额。")
        prepareBreakpoint(totalPages)
        var processedPages = 0
        for ((fi, file) in files.withIndex()) {
            val fileName = FeedStaging.originalName(file)
            val prepared = if (isPdf) {
                when (val st = pdfStates.getOrNull(fi)) {
                    // A PDF that cannot be opened becomes a failed file rather than aborting the
                    // batch.
                    null, is SourceReader.PdfOpen.CannotOpen ->
                        null
                    is SourceReader.PdfOpen.Ready -> {
                        val recognized = recognizePdf(pdfPath = file, pageCount = st.pageCount, enableThinking = enableThinking, processedPages = processedPages, totalPages = totalPages, progress = progress)
                        // `processedPages` grows only after the file finishes; with a 4-page file
                        // followed by a 6-page file, the second file's page 0 is saved as global
                        // page 4 and its progress starts at 5 of 10.
                        processedPages += st.pageCount
                        recognized
                    }
                }
            } else {
                progress.report("知识上传中……")
                // Cancellation is rethrown so it is not mistaken for a parse failure; any other
                // exception is logged and the file counts as failed.
                val extracted = try { DocumentParser.extract(source, refOf(file), "text/plain", fileName) } catch (e: CancellationException) { throw e } catch (e: Exception) { FileLogger.e(TAG, "投喂解析失败：${e.javaClass.simpleName} / ${e.message}"); null }
                // A reported problem gives null, while a null result from the try falls through as
                // empty text and is caught as blank below.
                if (extracted?.problem == null) Prepared(extracted?.text.orEmpty(), emptyList()) else null
            }
            // Blank content counts as a failure as well, so nothing empty is stored.
            if (prepared == null || prepared.content.isBlank()) { failedFiles += fileName; continue }
            val r = repository.saveKnowledge(prepared.content, "document_feed", fallbackTitle = fileName, missingPages = prepared.missingPages)
            // Duplicates add no chunk counts and no missing-page notes.
            if (r.duplicated) { duplicatedFiles += fileName } else { 
                storedCount++; totalChunks += r.totalChunkCount; failedChunks += r.failedChunkCount
                if (prepared.missingPages.isNotEmpty()) { missingPagesAll.addAll(prepared.missingPages); missingNotes += FeedTexts.missingNote(prepared.missingPages, feedAt = System.currentTimeMillis()) }
            }
        }
        // The batch fails only when nothing was stored and nothing was a duplicate, so an
        // all-duplicate batch still succeeds.
        if (storedCount == 0 && duplicatedFiles.isEmpty()) return Outcome.Failed("对不起！这份资料没能存进知识库，请稍后再试一次。")
        val summary = FeedTexts.buildSummary(storedCount, totalChunks, failedChunks, failedFiles, duplicatedFiles) + missingNotes.joinToString("") { "\n\n$it" }
        return Outcome.Succeeded(summary, missingPages = missingPagesAll)
    }

    /**
     * 逐页识别一份 PDF。[processedPages] 是此前各文件已处理的页数，用作续传偏移和全局进度。
     */
    private suspend fun recognizePdf(
        pdfPath: File,
        pageCount: Int,
        enableThinking: Boolean,
        processedPages: Int,
        totalPages: Int,
        progress: ProgressSink,
    ): Prepared {
        val limiter = Semaphore(FeedTexts.VISION_CONCURRENCY)
        val pages = arrayOfNulls<String>(pageCount)
        val handled = BooleanArray(pageCount)
        val done = AtomicInteger(0)
        // The offset maps global breakpoint rows onto this file's page indices; rows of other
        // files fall outside the range and are skipped.
        var restored = restoreDonePages(pages, handled, processedPages)
        done.set(restored)
        if (restored > 0) progress.report(pageLabel(processedPages + restored, totalPages))
        coroutineScope {
            val watcher = launch { watchNetwork() }
            (0 until pageCount).filter { !handled[it] }.map { index ->
                launch {
                    limiter.withPermit {
                        val bytes = withContext(Dispatchers.IO) { source.pdfPageJpeg(refOf(pdfPath), index) }
                        // The `done` supplier gives the batch-wide count, so retry progress keeps
                        // counting across files.
                        val text = bytes?.let { callVision(it, enableThinking, progress, { processedPages + done.get() }, totalPages) }
                        pages[index] = text
                        handled[index] = true
                        // Breakpoint rows use the batch-wide page index, matching the rows created
                        // by `prepareBreakpoint`.
                        savePage(processedPages + index, text)
                        progress.report(pageLabel(processedPages + done.incrementAndGet(), totalPages))
                    }
                }
            }.joinAll()
            watcher.cancel()
        }
        // Page numbers here are 1-based within this file.
        val missing = (0 until pageCount).filter { pages[it] == null }.map { it + 1 }
        return Prepared(pages.filterNotNull().joinToString("\n\n"), missing)
    }

    /**
     * 单张视觉识别：空结果或一般异常返回 null；断网、账号级、配置级、永久性错误整批中止。
     */
    internal suspend fun callVision(
        image: ByteArray,
        enableThinking: Boolean,
        progress: ProgressSink,
        done: () -> Int,
        total: Int,
    ): String? = try {
        // A blank model reply becomes null, so the page is recorded as missing and not stored as
        // empty text.
        gateway.vision(
            images = listOf(image),
            prompt = "必须完整识别图片内容，对图上所有信息进行完整无损地呈现与描述，并保持所呈现或描述内容在图片中的结构和位置关系，尤其是图形和表格等内容。如果图片中包含流程图、结构图和示意图等图形，或公式及方程等，必须对这些结构化内容进行精准描述及客观呈现，如果是流程图，按步骤顺序列出每个节点和走向关系；如果是结构图，列出各部件名称及相互关系；如果是示意图，必须详细阐述图形所表达的机制或原理；如果是公式或方程，必须进行分析与讲解。如果图片中有模糊不清、残缺不全的地方，或者图表过于复杂、无法完整识别，要在识别结果的最开头单独写一行“〔识别提示：……〕”，用一句话说明是什么情况。",
            enableThinking = enableThinking,
            onRetry = { a, n -> CallVisionRetry(progress, done, total, this)(a, n) },
        ).text
            .ifBlank { null }
    } catch (e: CancellationException) { throw e } catch (e: NoNetworkException) { throw e }
    catch (e: ModelError.QuotaExceeded) {
        // Rethrowing escapes the page coroutine, so `coroutineScope` cancels the other pages and
        // the watcher, and the error leaves `run`.
        FileLogger.e(TAG, "账号级错误，整批中止：${e.javaClass.simpleName} / ${e.message}")
        throw e
    } catch (e: ModelError.NotConfigured) {
        // The error is rethrown without a log line, so it still aborts the batch.
        throw e
    } catch (e: ModelError.Permanent) {
        FileLogger.e(TAG, "永久性错误，整批中止：${e.javaClass.simpleName} / ${e.message}")
        throw e
    } catch (e: Exception) {
        // Any other error only loses this page, which ends up in the missing list.
        FileLogger.w(TAG, "视觉识别失败：${e.javaClass.simpleName} / ${e.message}")
        null
    }

    /** 识别前登记总页数，并为每页建一条续传记录。 */
    private suspend fun prepareBreakpoint(total: Int) {
        // Without both a DAO and a task id, no breakpoint is kept.
        val dao = breakpoints ?: return
        val id = taskId ?: return
        if (total <= 0) return
        dao.updateTotalPages(id, total, System.currentTimeMillis())
        // Every global page starts with null text; completed pages are filled in later by
        // `savePage`.
        dao.insertPages((0 until total).map { FeedPage(taskId = id, pageIndex = it, text = null) })
    }

    /** 从续传记录恢复已处理的页（有字或已判失败），返回其数量；[offset] 是全局页序到本批页序的偏移。 */
    private suspend fun restoreDonePages(pages: Array<String?>, handled: BooleanArray, offset: Int = 0): Int {
        val dao = breakpoints ?: return 0
        val id = taskId ?: return 0
        var n = 0
        for (p in dao.getAllPages(id)) {
            // The stored index is global; subtracting the offset gives the position within the
            // current file's arrays.
            val l = p.pageIndex - offset
            if (l !in pages.indices) continue
            val text = p.text
            // A row with text is restored, a failed row is only marked handled, and a row that is
            // neither is recognized again.
            if (text != null) { pages[l] = text; handled[l] = true; n++ } else if (p.failed) { handled[l] = true; n++ }
        }
        return n
    }

    /** 落一页的识别结果；text 为 null 时记为失败。 */
    internal suspend fun savePage(i: Int, text: String?) {
        val dao = breakpoints ?: return
        val id = taskId ?: return
        // The failed flag comes from the null text, so a blank reply turned into null is stored as
        // failed.
        dao.savePage(id, i, text, failed = text == null, updatedAtMs = System.currentTimeMillis())
    }

    /** 进度文案：“正在识别第 N 页，共 M 页”。 */
    internal fun pageLabel(i: Int, total: Int) = "正在识别第{N}页，共{M}页".replace("{N}", i.toString()).replace("{M}", total.toString())

    /**
     * 每 [watchMs] 采样一次网络；连着两次没网就抛 [NoNetworkException]，整批挂起。
     */
    internal suspend fun watchNetwork() {
        // The counter resets on any online sample, so only back-to-back offline samples reach two.
        var noNet = 0
        while (true) {
            // The delay comes first, so the first sample is taken one interval after launch, and
            // it is also where `watcher.cancel()` stops the loop.
            delay(watchMs)
            if (withContext(Dispatchers.IO) { network.isOffline() }) {
                if (++noNet >= 2) {
                    FileLogger.w(TAG, "识别途中连着看到没网，整批挂起")
                    throw NoNetworkException()
                }
            } else noNet = 0
        }
    }

    /** 进度回调。 */
    interface ProgressSink { suspend fun report(label: String) }

    /**
     * `content` is the joined page text; `missingPages` are 1-based within one file.
     */
    private data class Prepared(val content: String, val missingPages: List<Int>)
}

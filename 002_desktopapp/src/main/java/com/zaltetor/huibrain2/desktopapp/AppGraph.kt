/*
 * Builds and owns the desktop app's object graph: one database, secret box and model gateway are
 * shared by the turn, knowledge, search and memory repositories, the tool desk, project tools,
 * chat engine, attachment desk and knowledge feed. The UI reads Compose states and cells here
 * (chat state, messages, projects, feed state, outputs). Work runs in two coroutine scopes: the
 * engine scope for chat, attachments and feeding, and a separate IO scope behind the background
 * job runner. Construct the graph, call start() once to wire executors and begin collecting, and
 * call close() to cancel both scopes and close the database.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaltetor.huibrain2.core.platform.DesktopNetworkProbe
import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.ChatDigestJob
import com.zaltetor.huibrain2.data.ChatSearchRepository
import com.zaltetor.huibrain2.data.ChatVectorJob
import com.zaltetor.huibrain2.data.DesktopAssetSource
import com.zaltetor.huibrain2.data.DesktopFtsQuery
import com.zaltetor.huibrain2.data.DesktopTxRunner
import com.zaltetor.huibrain2.data.FeedPipeline
import com.zaltetor.huibrain2.data.FeedReceipts
import com.zaltetor.huibrain2.data.FeedTask
import com.zaltetor.huibrain2.data.FeedTaskDao
import com.zaltetor.huibrain2.data.FeedTexts
import com.zaltetor.huibrain2.data.KnowledgeCatalogJob
import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.data.KnowledgeSearchRepository
import com.zaltetor.huibrain2.data.MemoryExtractionJob
import com.zaltetor.huibrain2.data.MemoryRepository
import com.zaltetor.huibrain2.data.Message
import com.zaltetor.huibrain2.data.TurnRepository
import com.zaltetor.huibrain2.desktop.DesktopFeed
import com.zaltetor.huibrain2.desktop.DesktopJobRunner
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.desktop.DesktopUi
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.model.impl.ModelGatewayImpl
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.AttachmentDesk
import com.zaltetor.huibrain2.ui.ChartSpec
import com.zaltetor.huibrain2.ui.ChatEngine
import com.zaltetor.huibrain2.ui.ChatState
import com.zaltetor.huibrain2.ui.DesktopImagePort
import com.zaltetor.huibrain2.ui.DesktopPdfExporter
import com.zaltetor.huibrain2.ui.ExportNames
import com.zaltetor.huibrain2.ui.OutputLedger
import com.zaltetor.huibrain2.ui.PhaseBar
import com.zaltetor.huibrain2.ui.PhaseState
import com.zaltetor.huibrain2.ui.ProjectTools
import com.zaltetor.huibrain2.ui.ResultBlock
import com.zaltetor.huibrain2.ui.SupportDesk
import com.zaltetor.huibrain2.ui.ToolDesk
import com.zaltetor.huibrain2.utils.DesktopSourceReader
import com.zaltetor.huibrain2.utils.FileRef
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * projectHome defaults to ProjectStore.defaultParent() and is handed to ProjectStore together with
 * paths.root.
 */
class AppGraph(
    val paths: DesktopPaths,
    val db: AppDatabase,
    val secrets: DesktopSecretBox,
    assetsRoot: File,
    projectHome: File = ProjectStore.defaultParent(),
) {
    /** 引擎作用域：对话、附件与投喂的协程都在这里启动。 */
    val scope = DesktopUi.engineScope()
    /**
     * This single gateway instance is passed to every repository, desk, engine, job and feed
     * pipeline below.
     */
    val gateway: ModelGateway = ModelGatewayImpl.createDefault(secrets, DesktopNetworkProbe)

    /**
     * The transaction runner wraps the same database the repository writes to.
     */
    val turns = TurnRepository(db, DesktopTxRunner(db))
    // 惰性构造知识仓库：用到时才建；其回调把目录重试交给后台队列。
    private val knowledgeLazy = lazy { KnowledgeRepository(db, gateway) { scheduleCatalog() } }
    /**
     * Delegates to knowledgeLazy, so this property, the tool desk and the feed pipelines all share
     * one instance; its callback enqueues the catalog retry job.
     */
    val knowledge: KnowledgeRepository by knowledgeLazy

    /** 惰性构造检索仓库，交给工具线使用 */
    private val knowledgeSearchLazy: Lazy<KnowledgeSearchRepository> =
        lazy { KnowledgeSearchRepository(db, gateway, DesktopFtsQuery(db)) }
    /**
     * Each search repository builds its own DesktopFtsQuery over the shared database; both are
     * only handed to the tool desk as Lazy holders.
     */
    private val chatSearchLazy: Lazy<ChatSearchRepository> =
        lazy { ChatSearchRepository(db, gateway, DesktopFtsQuery(db)) }
    /** 惰性构造记忆仓库 */
    private val memoryLazy = lazy { MemoryRepository(db) }
    /**
     * Same Lazy as the one given to the tool desk, so reading memory here or there builds it once.
     */
    val memory: MemoryRepository by memoryLazy

    // ——— 对话线的响应式状态 ———
    val chatState = UiCell<ChatState>(ChatState.Idle)
    val streamingReply = UiCell<String?>(null)
    val userNotice = UiCell<String?>(null)
    /**
     * thinking and trail start with the same phase text, trail as a one-element list; both cells
     * and chatState are driven through phaseBar below.
     */
    val thinking = UiCell(PhaseState("小慧听旨中……", true))
    val trail = UiCell(listOf("小慧听旨中……"))
    val imageOptionsVisible = UiCell(false)
    val wholeSelected = mutableStateOf<Long?>(null)
    val openLetters: SnapshotStateMap<String, SupportDesk.Card> = mutableStateMapOf()
    val attachments = UiCell<List<AttachmentDesk.Attachment>>(emptyList())

    /**
     * The policy compares elements by identity. Example: replacing [a, b] with a new list [a, b]
     * counts as unchanged and triggers no recomposition, while [a, b2] with b2 a different
     * instance counts as changed even if b2 equals b.
     */
    val messages = mutableStateOf<List<Message>>(
        emptyList(),
        policy = object : SnapshotMutationPolicy<List<Message>> {
            // 逐条都是同一实例才视为未变
            override fun equivalent(a: List<Message>, b: List<Message>): Boolean =
                a.size == b.size && a.indices.all { a[it] === b[it] }
        },
    )

    /**
     * One PhaseBar shared by the tool desk, project tools, engine and attachment desk, running in
     * the engine scope.
     */
    val phaseBar = PhaseBar(scope, thinking.cell, trail.cell, chatState.cell)

    // ——— 项目线 ———
    val projects = ProjectStore(paths.root, projectHome)
    /** 当前所选项目，可空。 */
    val currentProject = mutableStateOf<Project?>(null)
    /** 磁盘变更节拍。 */
    val fsTick = mutableStateOf(0)

    /** 项目文件索引。 */
    val projectIndex = mutableStateOf<Map<String, List<File>>>(emptyMap())

    /** 当前活项目；工具线从其他线程读取，故为 volatile。 */
    @Volatile
    internal var activeProject: Project? = null
    /**
     * Returns null when no project is active or the active project no longer exists, which makes
     * exports fall back to paths.exportDir.
     */
    fun activeProjectDir(): File? = activeProject?.takeIf { it.exists() }?.dir

    /** 进入项目：更新当前项目，并在后台记下最近一次进入的项目。 */
    fun enterProject(p: Project?) {
        // currentProject is the Compose state for the UI and activeProject the volatile copy for
        // other threads; both are set together, and passing null clears both.
        currentProject.value = p
        activeProject = p
        // Only a non-null project is remembered, on IO and without waiting, so enterProject
        // returns before the write finishes.
        if (p != null) scope.launch(Dispatchers.IO) { projects.rememberLast(p) }
    }

    /** 进入最近（或最新）的项目；没有项目时返回 false。 */
    suspend fun enterProjectMode(): Boolean {
        // When the store has no project, returns false and leaves the current project untouched.
        val p = withContext(Dispatchers.IO) { projects.lastOrLatest() } ?: return false
        enterProject(p)
        return true
    }

    // ——— 工具线 ———
    val toolDesk = ToolDesk(
        gateway = gateway,
        turns = turns,
        knowledgeRepo = knowledgeLazy,
        knowledgeSearch = knowledgeSearchLazy,
        chatSearch = chatSearchLazy,
        memoryRepo = memoryLazy,
        assets = DesktopAssetSource(assetsRoot),
        images = DesktopImagePort,
        filesDir = paths.filesDir,
        // 导出落点：项目内落项目目录，其余落导出目录
        exportDir = {
            activeProjectDir() ?: paths.exportDir
        },
        imageOptionsVisible = imageOptionsVisible.cell,
        phaseBar = phaseBar,
        // 当前活项目目录
        activeProject = { activeProjectDir() },
        // 项目内按名查找图片
        projectImages = object : ToolDesk.ProjectImages {
            // These read projectTools only when called; projectTools is assigned after toolDesk,
            // so they must not run before construction finishes.
            override fun inProject(): Boolean = projectTools.inProject()
            override fun find(name: String): File? = projectTools.findImage(name)
        },
        isDesktop = true,
    )

    // ——— 项目内执行工具 ———
    val projectTools = ProjectTools(
        gateway = gateway,
        source = DesktopSourceReader,
        refOf = { FileRef(it) },
        kindOf = { f ->
            when (DesktopFiles.kindOf(f)) {
                // Maps each of the three DesktopFiles kinds one-to-one onto the matching
                // ProjectTools kind.
                DesktopFiles.Kind.IMAGE -> ProjectTools.Kind.IMAGE
                DesktopFiles.Kind.PDF -> ProjectTools.Kind.PDF
                DesktopFiles.Kind.DOCUMENT -> ProjectTools.Kind.DOCUMENT
            }
        },
        mimeOf = DesktopFiles::mimeOf,
        port = AppGraphProjectTools(this),
        phaseBar = phaseBar,
    )

    // ——— 引擎层 ———
    val engine = ChatEngine(
        scope = scope,
        gateway = gateway,
        repository = turns,
        chatState = chatState.cell,
        streamingReply = streamingReply.cell,
        userNotice = userNotice.cell,
        phaseBar = phaseBar,
        toolDesk = toolDesk,
        scheduleBackground = ::scheduleBackground,
        // 项目上下文行
        contextLine = { projectTools.contextLine() },
    )

    // 附件台：附件、对话态与提示共用对话线的状态格
    val attachmentDesk: AttachmentDesk = AttachmentDesk(
        scope, gateway, DesktopSourceReader,
        attachments = attachments.cell,
        chatState = chatState.cell,
        userNotice = userNotice.cell,
        phaseBar = phaseBar,
        engine = engine,
        filesDir = paths.filesDir,
    )

    /**
     * The ledger reads successful tool traces and resend times from the turn repository.
     */
    private val ledger = OutputLedger(object : OutputLedger.Source {
        override suspend fun okTraces(toolNames: List<String>) = turns.getOkTraces(toolNames)
        override suspend fun resentAt(turnId: String) = turns.getResentAt(turnId)
    })
    /** 当前输出清单 */
    val outputs = mutableStateOf<List<OutputLedger.Output>>(emptyList())

    /**
     * Builds the list on IO and assigns it on the caller's context; an output whose file has been
     * deleted drops out on the next refresh.
     */
    internal suspend fun refreshOutputs() {
        outputs.value = withContext(Dispatchers.IO) {
            ledger.snapshot().outputs()
                .filter { it.exists() } // 文件已不存在的输出不列出
        }
    }

    /** 导出回复：取结果块连同图表与仍存在的图片生成 PDF；没有结果块时返回 null。 */
    suspend fun exportReply(m: Message): File? = withContext(Dispatchers.IO) {
        // Sweeps the export directory before every export, as start() does at launch.
        DesktopPdfExporter.sweep(paths.exportDir)
        // Prefers displayText and falls back to content; returns null when the split finds no
        // result block.
        val r = ResultBlock.split(m.displayText ?: m.content).result ?: return@withContext null
        // Always writes into paths.exportDir, not the project directory the tool desk uses; chart
        // specs that fail to parse and image paths missing on disk are skipped.
        DesktopPdfExporter.export(
            paths.exportDir, r,
            charts = m.chartSpecJson.mapNotNull { ChartSpec.parse(it) },
            fileName = ExportNames.forReply(r),
            images = m.imagePaths.map(::File).filter { it.exists() },
        )
    }

    /**
     * An empty list returns false; one image or PDF among any number of documents returns true.
     */
    fun needsThinkingAsk(files: List<File>): Boolean =
        files.any { DesktopFiles.kindOf(it) != DesktopFiles.Kind.DOCUMENT } // 含图片或 PDF 时才询问

    /**
     * 多模态附件入口：按类型分成图片、PDF、文档，再交给附件台。
     */
    fun attach(files: List<File>, enableThinking: Boolean) {
        // An empty list does nothing and launches no coroutine.
        if (files.isEmpty()) return
        // groupBy keeps input order within each kind; for example two images and one PDF give
        // images of size 2, pdfs of size 1 and docs empty through orEmpty.
        val byKind = files.groupBy { DesktopFiles.kindOf(it) }
        val images = byKind[DesktopFiles.Kind.IMAGE].orEmpty()
        val pdfs = byKind[DesktopFiles.Kind.PDF].orEmpty()
        val docs = byKind[DesktopFiles.Kind.DOCUMENT].orEmpty()
        // Runs in the engine scope, so attach returns before any file is processed.
        scope.launch { attachFiles(images, pdfs, docs, enableThinking) }
    }

    // ——— 知识投喂反馈 ———
    /**
     * 投喂反馈的四态：空闲、进行中（带进度文案）、成功、失败。
     */
    sealed class FeedState {
        data object Idle : FeedState()
        data class Working(val label: String) : FeedState()
        data class Succeeded(val summary: String) : FeedState()
        data class Failed(val reason: String) : FeedState()
    }

    /**
     * Set to Working immediately by feedFiles and feedText, then updated by refreshFeed from the
     * persistent queue.
     */
    val feedState: MutableState<FeedState> = mutableStateOf(FeedState.Idle)
    /**
     * Collects results for the current round; refreshFeed flushes them once the queue is empty.
     */
    internal val receipts = FeedReceipts()

    /**
     * A getter, so each access asks the database for the DAO again.
     */
    internal val feedDao: FeedTaskDao get() = db.feedTaskDao()

    /**
     * Lazy because it uses jobs, which is assigned later; the first read happens in start() or a
     * feed call. Reading it does not build knowledge, but each pipeline's construction does.
     */
    val feed: DesktopFeed by lazy {
        DesktopFeed(
            paths.filesDir, feedDao, jobs, DesktopNetworkProbe,
            // 每个任务按 id 建自己的管线
            makePipeline = { id -> FeedPipeline(
                DesktopSourceReader, { FileRef(it) }, DesktopNetworkProbe,
                gateway, knowledge, feedDao, id) },
            listener = FeedProgressListener(this),
        )
    }

    /**
     * 按持久队列刷新投喂反馈：队列空则结算回执，否则显示首个任务的进度。
     */
    internal suspend fun refreshFeed() {
        // Queue order decides which task the feedback describes.
        val all = withContext(Dispatchers.IO) { feedDao.getLiveTasks() }
        if (all.isEmpty()) {
            // 队列清空：把本轮回执结算上屏。
            receipts.flush()?.let { r ->
                feedState.value = if (r.failed) FeedState.Failed(r.text)
                else FeedState.Succeeded(r.text)
                // 同时记入 userNotice
                userNotice.cell.set(r.text)
            }
            return
        }
        // 首个任务承载顶部反馈；其余份数作为排队数拼到尾巴上。
        val task = all.first()
        // Only the first task's finished page count is read.
        val pages = withContext(Dispatchers.IO) { feedDao.getDonePageCount(task.taskId) }
        // SUSPENDED and RETRYING show page progress filled into {N} done and {M} total; any other
        // status shows the generic uploading text.
        val base = when (task.status) {
            "SUSPENDED" -> FeedTexts.statusLine(
                "网络已断，投喂进程已暂停，已识别{N}页，共{M}页", pages, task.totalPages,
            )
            "RETRYING" -> FeedTexts.statusLine(
                "网络不佳，正在重试……已识别{N}页，共{M}页", pages, task.totalPages,
            )
            else -> "知识上传中……"
        }
        // The queued count excludes the shown task; three live tasks show the first with 2 queued.
        feedState.value = FeedState.Working(FeedTexts.withQueue(base, all.size - 1))
    }

    fun feedFiles(files: List<File>, kind: FeedPipeline.Kind, enableThinking: Boolean) {
        if (files.isEmpty()) return
        // Set before launching so the UI reacts at once; only a null submit result turns it into
        // Failed, any other result leaves it as is.
        feedState.value = FeedState.Working("知识上传中……")
        scope.launch {
            if (feed.submitFiles(files, kind, enableThinking) == null) {
                feedState.value = FeedState.Failed("对不起！这份资料没能存进知识库，请稍后再试一次。")
            }
        }
    }

    fun feedText(text: String) {
        // Whitespace-only text is ignored like empty text.
        if (text.isBlank()) return
        feedState.value = FeedState.Working("知识上传中……")
        scope.launch {
            if (feed.submitText(text) == null) {
                feedState.value = FeedState.Failed("对不起！这份资料没能存进知识库，请稍后再试一次。")
            }
        }
    }

    fun resetFeedState() {
        feedState.value = FeedState.Idle
    }

    /**
     * SupervisorJob keeps one failing job from cancelling the others; this scope is separate from
     * the engine scope, and close() cancels both.
     */
    private val jobsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val jobs = DesktopJobRunner(jobsScope, DesktopNetworkProbe)

    /**
     * 后台任务：句向量补算、对话摘要补算、记忆抽取与目录重试，均入需联网的任务队列。
     */
    private fun scheduleBackground() {
        // The engine calls this through scheduleBackground after its turns; the catalog job is
        // also enqueued by the knowledge repository's callback under the same name.
        jobs.enqueue(JOB_CHAT_VECTOR, true) { ChatVectorJob.runOnce(db, gateway) }
        jobs.enqueue(JOB_CHAT_DIGEST, true) { ChatDigestJob.runOnce(db, gateway) }
        jobs.enqueue(JOB_MEMORY, true) { MemoryExtractionJob.runOnce(db, gateway) }
        scheduleCatalog()
    }

    /** 取消信件：把取消结果落盘。 */
    fun cancelLetter(turnId: String, letter: SupportDesk.Letter, email: String) {
        // Records the CANCELLED outcome in the engine scope without waiting; the letter trace tick
        // that start() combines with messages can then rebuild the list.
        scope.launch {
            turns.recordLetterOutcome(turnId, letter, email, SupportDesk.CardState.CANCELLED)
        }
    }

    /** 目录重试走后台任务队列，需联网 */
    private fun scheduleCatalog() {
        // The job reads knowledge, so it builds the repository if nothing has yet.
        jobs.enqueue(JOB_CATALOG, true) {
            KnowledgeCatalogJob.runOnce(knowledge)
        }
    }

    /**
     * Call once after construction: it attaches executors and project tools, recovers any
     * unfinished turn, then launches three coroutines; a second call would start another
     * collector.
     */
    fun start() {
        toolDesk.attachExecutors()
        projectTools.attach()
        engine.recoverUnfinishedTurn()
        // 消息流与信件节拍合并：刷新消息列表与输出清单
        scope.launch {
            // The tick's value is ignored; it only forces a new emission so the output list is
            // rebuilt after a letter outcome changes. combine waits until both flows have emitted
            // once.
            // The collector fills in each reply's charts, images, files and letter card.
            combine(turns.allMessagesFlow, turns.letterTraceTick, ::keepMessages)
                .collect(MessageCollector(this@AppGraph))
        }
        // 清理导出目录
        scope.launch(Dispatchers.IO) { DesktopPdfExporter.sweep(paths.exportDir) }
        // resumePending completes before refreshFeed, so the first feedback reflects resumed
        // tasks.
        scope.launch {
            // 续接未完成的投喂任务，再刷新反馈
            feed.resumePending()
            refreshFeed()
        }
    }

    /** 关闭：撤销两个作用域并关闭数据库。 */
    fun close() {
        // Both scopes are cancelled before the database is closed.
        scope.cancel()
        jobsScope.cancel()
        AppDatabase.closeAndClear()
    }

    private companion object {
        /**
         * Constant names give each of the four background jobs the same key on every enqueue.
         */
        const val JOB_CHAT_VECTOR: String = "huibrain2_chat_vector_backfill"
        const val JOB_CHAT_DIGEST: String = "huibrain2_chat_digest_backfill"
        const val JOB_MEMORY: String = "huibrain2_memory_extraction"
        const val JOB_CATALOG: String = "huibrain2_knowledge_catalog_retry"
    }
}

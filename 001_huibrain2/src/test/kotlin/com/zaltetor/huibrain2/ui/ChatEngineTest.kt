/*
 * Builds the chat stack as the desktop app does: ChatEngine over ToolDesk and ProjectTools, with a
 * fresh database and the shared test gateway. The tests then drive it only by sending messages. A
 * message of the form /tool NAME JSON makes the server's model call that tool, so each tool's
 * result can be read back from the OK traces TurnRepository saves. UI state lives in DesktopUi
 * cells. Engine calls go through Dispatchers.Main, and the test polls the cells and saved messages
 * until each turn settles. The executors are attached in init, once every field they use has been
 * built.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.TestFonts
import com.zaltetor.huibrain2.TestServer
import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.ChatSearchRepository
import com.zaltetor.huibrain2.data.DesktopAssetSource
import com.zaltetor.huibrain2.data.DesktopFtsQuery
import com.zaltetor.huibrain2.data.DesktopTxRunner
import com.zaltetor.huibrain2.data.KnowledgeRepository
import com.zaltetor.huibrain2.data.KnowledgeSearchRepository
import com.zaltetor.huibrain2.data.MemoryRepository
import com.zaltetor.huibrain2.data.TurnRepository
import com.zaltetor.huibrain2.data.freshDb
import com.zaltetor.huibrain2.desktop.DesktopUi
import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.utils.DesktopSourceReader
import com.zaltetor.huibrain2.utils.FileRef
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** Chat jobs through ChatEngine → ModelGatewayImpl → the stand-in → the executors ToolDesk/ProjectTools register. */
class ChatEngineTest {
    private val tmp = Files.createTempDirectory("hb-chat").toFile()
    private val db = freshDb().first
    private val gateway = TestServer.gateway
    private val turns = TurnRepository(db, DesktopTxRunner(db))
    /**
     * The engine's own coroutine scope, made as the desktop UI makes it.
     */
    private val scope = DesktopUi.engineScope()
    private val chatState = DesktopUi.cell<ChatState>(ChatState.Idle)
    private val streamed = mutableListOf<String?>()
    /**
     * The streaming cell's hook records every value set, nulls included, under a lock, so a test
     * can see the text that streamed.
     */
    private val streaming = DesktopUi.cell<String?>(null) { synchronized(streamed) { streamed += it } }
    private val notice = DesktopUi.cell<String?>(null)
    private val imageRow = DesktopUi.cell(false)
    /**
     * PhaseBar shares chatState with the engine, so phases follow the same turn.
     */
    private val phaseBar = PhaseBar(scope, DesktopUi.cell(PhaseState("", false)), DesktopUi.cell(emptyList()), chatState)
    private val knowledge = KnowledgeRepository(db, gateway) {}
    private val memory = MemoryRepository(db)
    /**
     * A project port kept in memory: projects are folders under root, and cur is the entered
     * project or null when none is entered.
     */
    private val projects = object : ProjectTools.Port {
        val root = File(tmp, "小慧项目").apply { mkdirs() }
        var cur: File? = null
        // Reports the entered folder together with whether it is still on disk.
        override fun current() = cur?.let { ProjectTools.Current(it.name, it, it.exists()) }
        override fun projects() = root.listFiles()!!.filter { it.isDirectory }.map { ProjectTools.Entry(it.name, it, it.lastModified()) }
        // A taken name is reported and nothing is changed; a new folder is created and entered at
        // once.
        override suspend fun create(name: String) = File(root, name).let {
            if (it.exists()) ProjectTools.Created.NameTaken else { it.mkdirs(); cur = it; ProjectTools.Created.Done(name, it) }
        }
        override suspend fun enter(dir: File) { cur = dir }
    }
    private val projectTools = ProjectTools(gateway, DesktopSourceReader, { FileRef(it) },
        { if (it.extension == "png") ProjectTools.Kind.IMAGE else if (it.extension == "pdf") ProjectTools.Kind.PDF else ProjectTools.Kind.DOCUMENT },
        { if (it.extension == "txt") "text/plain" else null }, projects, phaseBar)
    /**
     * ToolDesk gets its repositories lazily and an asset folder outside the module. Outputs go to
     * the current project or, when none is entered, to exports. It also gets the image-options row
     * cell and the project image lookup.
     */
    private val desk = ToolDesk(
        gateway, turns, lazyOf(knowledge), lazyOf(KnowledgeSearchRepository(db, gateway, DesktopFtsQuery(db))),
        lazyOf(ChatSearchRepository(db, gateway, DesktopFtsQuery(db))), lazyOf(memory),
        DesktopAssetSource(File("../assets")), DesktopImagePort, File(tmp, "files"), { projects.cur ?: File(tmp, "exports") },
        imageRow, phaseBar, { projects.cur },
        object : ToolDesk.ProjectImages {
            override fun inProject() = projectTools.inProject()
            override fun find(name: String) = projectTools.findImage(name)
        },
        isDesktop = true,
    )
    /**
     * The last argument supplies the project context line for each send.
     */
    private val engine = ChatEngine(scope, gateway, turns, chatState, streaming, notice, phaseBar, desk, {}, { projectTools.contextLine() })

    init {
        // Fonts are installed before any chart, slide or document is drawn.
        TestFonts.install()
        // Registers the tools of both desks; without this, the /tool calls below would have no
        // executors.
        desk.attachExecutors()
        projectTools.attach()
    }

    @AfterTest
    fun close() = AppDatabase.closeAndClear()

    /**
     * Runs the block on the Main dispatcher and blocks the test thread until it returns.
     */
    private fun <T> onUi(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

    /**
     * Reads the saved messages once from the flow and keeps only the replies.
     */
    private suspend fun replies() = turns.allMessagesFlow.first().filter { !it.isUser }

    /** Sends [text] as the user would and waits for the saved reply. */
    private fun send(text: String, imageSize: String? = null): String = runBlocking {
        val before = replies().size
        onUi { engine.sendMessage(text, imageSize = imageSize) }
        withTimeout(90_000) {
            // Both conditions must hold: a new reply is saved and the engine is Idle again.
            while (replies().size == before || chatState.value !is ChatState.Idle) delay(50)
        }
        replies().last().content
    }

    /** Types `/tool NAME JSON` and returns what the tool gave back (its trace, or the reply quoting it). */
    private fun tool(name: String, json: String = "{}"): String {
        val reply = send("/tool $name $json")
        // Takes the newest OK trace of that tool by id. When the tool left no OK trace, the reply
        // text stands in as the answer.
        val out = runBlocking { turns.getOkTraces(listOf(name)).maxByOrNull { it.id }?.resultSummary } ?: reply
        // Prints a one-line excerpt, at most 220 characters, with newlines marked, to help read
        // failures.
        println("TOOL $name $json\n  -> ${out.replace("\n", " ⏎ ").take(220)}")
        return out
    }

    /**
     * For messages that call several tools: the newest OK trace of the named tool, which must
     * exist.
     */
    private fun lastResult(name: String) = runBlocking { turns.getOkTraces(listOf(name)).maxBy { it.id }.resultSummary }
        .also { println("TOOL $name (in a combined message)\n  -> ${it.replace("\n", " ⏎ ").take(220)}") }

    @Test
    fun everyToolRunsFromTheChat() {
        // Adding or removing a tool changes this count.
        assertEquals(32, CapabilityRegistry.toolSpecsFor(gateway).size)
        assertTrue("杭州天气（第 1 篇）" in tool("web_search", """{"query":"杭州天气"}"""))
        assertTrue("其中讲到「票价」" in tool("read_webpage", """{"url":"https://example.org/xihu","focus":"票价"}"""))
        assertTrue("已经存进知识库了" in tool("save_to_knowledge", """{"content":"西湖十景之一是三潭印月，位于湖心。","title":"西湖"}"""))
        val docId = runBlocking { knowledge.getCatalogForModel().single().docId }
        assertTrue("资料编号：$docId" in tool("get_knowledge_catalog"))
        assertTrue("三潭印月" in tool("read_knowledge_document", """{"docId":"$docId"}"""))
        assertTrue("在知识库里找到" in tool("search_knowledge", """{"query":"三潭印月"}"""))
        assertTrue("翻到" in tool("search_chat_history", """{"query":"杭州天气"}"""))
        // The document read gave a long result. fetch_tool_result asks for that many characters
        // and must return the document text.
        val longResult = runBlocking { turns.getOkTraces(listOf("read_knowledge_document")).single().resultSummary }
        assertTrue("三潭印月" in tool("fetch_tool_result", """{"chars":${longResult.length}}"""))
        val guide = tool("read_user_guide")
        assertTrue("【帮助中心】" in guide)

        // PPT: spec, preview and production in one turn; then the ledger finds, sends, returns and edits it.
        val md = "# 季度汇报\\n## 产品亮点\\n- 问答——一问即答 [卡片图:办公室]\\n- 文档——一键成文 [卡片图:城市]\\n- 分析——随手出图 [卡片图:山间晨雾]\\n## 销售情况\\n- 一月销量上涨\\n- 二月销量持平\\n- 三月销量回落\\n[图表:月销量]"
        val chart = """{"type":"column","title":"月销量","unit":"件","items":[{"label":"1月","value":10},{"label":"2月","value":14}]}"""
        // Four /tool lines go in one message, so the spec is read and the chart drawn in the same
        // turn as generate_ppt.
        send("/tool read_ppt_spec {}\n/tool render_chart $chart\n/tool preview_ppt_layout {\"markdown\":\"$md\"}\n/tool generate_ppt {\"markdown\":\"$md\",\"title\":\"季度汇报\"}")
        assertTrue("PPT" in tool("read_ppt_spec"))
        assertTrue("已经画好" in lastResult("render_chart"))
        val preview = lastResult("preview_ppt_layout")
        // Four slides in all, one of them for the chart and the pictures.
        assertTrue("全篇 4 页" in preview && "图表与配图 1 页" in preview, preview)
        val ppt = runBlocking { turns.getOkTraces(listOf("generate_ppt")).single() }
        // The result text ends with PATH_MARK followed by the file's path.
        assertTrue(File(ppt.resultSummary.substringAfter(OutputLedger.PATH_MARK)).isFile, ppt.resultSummary)
        // Library names are used as they are; a hint that names no picture (山间晨雾) is drawn.
        ZipFile(ppt.resultSummary.substringAfter(OutputLedger.PATH_MARK)).use { zip ->
            val rels = zip.getInputStream(zip.getEntry("ppt/slides/_rels/slide2.xml.rels")).reader().readText()
            // Slide 2 links three card pictures, one for each bullet.
            assertEquals(3, Regex("media/card1_\\d\\.png").findAll(rels).count(), rels)
        }
        // find_output lists the deck under the id of its generate_ppt trace.
        assertTrue("编号 ${ppt.id}｜" in tool("find_output", """{"type":"ppt"}"""))
        assertTrue("季度汇报.pptx" in tool("send_output", """{"file":"季度汇报.pptx"}"""))
        val source = tool("get_output_source", """{"id":${ppt.id}}""")
        assertTrue("二月销量持平" in source && "「月销量」当时的数据" in source)
        // edit_output swaps original for revised text and writes a new version named with _v2.
        val edited = tool("edit_output", """{"id":${ppt.id},"edits":[{"original":"二月销量持平","revised":"二月销量小涨"}]}""")
        assertTrue("季度汇报_v2.pptx" in edited && ToolDesk.OUTPUT_MARK in edited)
        // The newest output is expected first; its draft must carry the revised text.
        val v2 = runBlocking { desk.ledger.snapshot().outputs().first() }
        assertTrue("二月销量小涨" in (runBlocking { desk.ledger.snapshot().draftOf(v2.id) } as OutputLedger.DraftResult.Ok).draft.text)
        // An edit whose original text is not in the source is refused, with advice to read the
        // source first.
        assertTrue("先用 get_output_source 看准原稿" in tool("edit_output", """{"id":${ppt.id},"edits":[{"original":"四月","revised":"五月"}]}"""))

        // Word needs its spec read in the same turn; Excel goes straight to its writer.
        assertTrue("还没有读过Word写作规范" in tool("export_word", """{"markdown":"# 报告\\n正文"}"""))
        send("/tool read_word_spec {}\n/tool export_word {\"markdown\":\"# 出差报告\\n行程顺利。[内容图:城市]\",\"title\":\"出差报告\"}")
        assertTrue("Word 文档写作规范" in tool("read_word_spec"))
        val word = lastResult("export_word")
        assertTrue("出差报告.docx" in word)
        // The content-picture hint places an image inside the docx.
        assertTrue(ZipFile(word.substringAfter(OutputLedger.PATH_MARK)).use { it.getEntry("word/media/image1.png") != null })
        val xlsx = tool("export_excel", """{"title":"销量表","sheets":[{"name":"一季度","header":["月份","销量"],"rows":[["1月",10],["2月",14]]}]}""")
        // The given title becomes the file name.
        assertTrue(File(xlsx.substringAfter(OutputLedger.PATH_MARK)).name == "销量表.xlsx")

        send("/tool write_to_developer {\"subject\":\"建议\",\"body\":\"希望加夜间模式\"}\n/tool write_to_developer {\"subject\":\"再一封\",\"body\":\"重复\"}")
        val letters = runBlocking { turns.getOkTraces(listOf("write_to_developer")) }.sortedBy { it.id }.map { it.resultSummary }
        // Only the first letter in a turn is shown; the second gets the one-per-turn answer.
        assertEquals(listOf(SupportDesk.TOOL_SHOWN, SupportDesk.TOOL_ONE_PER_TURN), letters)
        // ask_image_options also switches the image row cell on.
        assertTrue("规格和风格的选项已经显示" in tool("ask_image_options") && imageRow.value == true)
        // The imageSize given with the send reaches generate_image, so the picture is 1280 wide.
        send("/tool generate_image {\"prompt\":\"一只橘猫趴在窗台上晒太阳\"}", imageSize = "1280*1280")
        val img = lastResult("generate_image")
        val png = ImageIO.read(File(img.substringAfter(OutputLedger.PATH_MARK)))
        assertEquals(1280, png.width)

        runBlocking { memory.addByUser("我喜欢喝龙井茶") }
        val recalled = tool("recall_user_profile", """{"query":"龙井茶"}""")
        // The fact id is cut from the recall text between 编号 and ｜.
        val factId = recalled.substringAfter("编号 ").substringBefore("｜")
        assertTrue("已经处理好" in tool("manage_memory", """{"factId":"$factId","action":"correct","newValue":"我喜欢喝咖啡"}"""))
        assertTrue("咖啡" in tool("recall_user_profile", """{"query":"咖啡"}"""))

        // Project tools: create (and enter), put a file in, list, read, move, rename, list projects, enter.
        assertTrue("建好了" in tool("create_project", """{"name":"装修"}"""))
        // The file is written straight into the entered project folder, as a user would do.
        File(projects.cur, "预算.txt").writeText("客厅预算三万元。")
        assertTrue("预算.txt" in tool("list_project_files"))
        assertTrue("客厅预算三万元" in tool("read_project_file", """{"file":"预算.txt"}"""))
        tool("move_project_file", """{"file":"预算.txt","to":"资料"}""")
        assertTrue(File(projects.cur, "资料/预算.txt").isFile)
        tool("rename_project_file", """{"file":"资料/预算.txt","name":"总预算"}""")
        assertTrue(File(projects.cur, "资料/总预算.txt").isFile)
        // Leaving the project so that listing and entering it are tested from outside.
        projects.cur = null
        assertTrue("装修" in tool("list_projects"))
        tool("enter_project", """{"name":"装修"}""")
        assertEquals("装修", projects.cur?.name)
    }

    @Test
    fun sendPauseResendStopAndRecover() {
        // A plain message gets an answer, and the streaming cell must have held text containing
        // the user's words.
        assertTrue("收到" in send("你好，小慧"))
        assertTrue(streamed.any { it != null && "你好，小慧" in it })

        // Pause before any text arrives, then resend with new words: one turn, the edited text answered.
        runBlocking {
            onUi { engine.sendMessage("/tool generate_image {\"prompt\":\"海边日落\"}") }
            // Waits until the send is in flight before pausing it.
            withTimeout(10_000) { while (chatState.value !is ChatState.Sending) delay(5) }
        }
        assertEquals(false, onUi { engine.onPauseButtonClicked() })
        // The paused state keeps the text that was sent.
        assertTrue((chatState.value as ChatState.Paused).content.startsWith("/tool generate_image"))
        // An edited resend paused again keeps the edited words.
        val edited = "/tool generate_image {\"prompt\":\"山间云海\"}"
        runBlocking {
            onUi { engine.resendPaused(edited) }
            withTimeout(10_000) { while (chatState.value !is ChatState.Sending) delay(5) }
        }
        assertEquals(false, onUi { engine.onPauseButtonClicked() })
        assertEquals(edited, (chatState.value as ChatState.Paused).content)
        // The final resend is left to run to its end.
        onUi { engine.resendPaused("改成问个好") }
        // Waits for Idle and a second reply, which must answer the edited words.
        runBlocking { withTimeout(60_000) { while (chatState.value !is ChatState.Idle || replies().size < 2) delay(50) } }
        assertTrue("改成问个好" in runBlocking { replies().last().content })

        // Stop and erase: the turn leaves no trace in the chat. The stand-in may answer before the
        // stop lands; then the turn is complete and the stop is tried again on a new one.
        val stoppedAt = runBlocking {
            (1..5).firstOrNull { n ->
                onUi { engine.sendMessage("/tool web_search {\"query\":\"要删掉的$n\"}") }
                withTimeout(10_000) { while (chatState.value !is ChatState.Sending) delay(5) }
                val stopped = onUi { engine.cancelTaskAndErase(); chatState.value is ChatState.Cancelling }
                withTimeout(10_000) { while (chatState.value !is ChatState.Idle) delay(20) }
                stopped
            }
        }
        assertNotNull(stoppedAt, "no send was still running when stopped")
        // The cancelled generation may bring the state back to Idle before the erase has run, so
        // the erase is awaited.
        runBlocking { withTimeout(10_000) { while (turns.allMessagesFlow.first().any { "要删掉的$stoppedAt" in it.content }) delay(20) } }

        // A draft left by a crash comes back paused.
        runBlocking { turns.startUserTurn("没发完的话") }
        onUi { engine.recoverUnfinishedTurn() }
        runBlocking { withTimeout(10_000) { while (chatState.value !is ChatState.Paused) delay(20) } }
        assertEquals("没发完的话", (chatState.value as ChatState.Paused).content)
    }

    @Test
    fun documentsImagesAndPdfsAreReadThenSent() {
        val txt = File(tmp, "说明.txt").apply { writeText("会议定在周五下午三点。") }
        val png = File(tmp, "照片.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        val pdf = File(tmp, "两页.pdf").also { f -> PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(f) } }
        // The attachment list cell that AttachmentDesk updates while files are parsed.
        val cell = DesktopUi.cell<List<AttachmentDesk.Attachment>>(emptyList())
        val attach = AttachmentDesk(scope, gateway, DesktopSourceReader, cell, chatState, notice, phaseBar, engine, File(tmp, "files"))
        // Each kind has its own entry point, and documents are given their MIME types alongside.
        onUi { attach.attachDocuments(listOf(FileRef(txt)), listOf("text/plain")) }
        onUi { attach.attachImages(listOf(FileRef(png)), false) }
        onUi { attach.attachPdfs(listOf(FileRef(pdf)), false) }
        // A document that fails to read blocks the send, though the others are ready.
        val fake = File(tmp, "坏的.docx").apply { writeText("其实是纯文本") }
        onUi { attach.attachDocuments(listOf(FileRef(fake)), listOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) }
        // Waits for all four attachments to appear and finish parsing.
        runBlocking { withTimeout(60_000) { while (cell.value.orEmpty().size < 4 || cell.value!!.any { it.parsing }) delay(50) } }
        assertFalse(attach.canSendWithAttachments())
        onUi { attach.removeAttachment(cell.value!!.single { it.failure != null }.id) }
        // With the failed one removed, sending is allowed and admitted.
        assertTrue(attach.canSendWithAttachments() && attach.admitSend("帮我看看这些"))
        assertTrue(cell.value!!.all { it.ready }, cell.value.toString())
        // The image keeps a copy to store with the message.
        assertTrue(cell.value!!.single { it.kind == AttachmentDesk.AttachmentKind.IMAGE }.kept != null)
        val before = runBlocking { replies().size }
        onUi { attach.sendWithAttachments("帮我看看这些") }
        runBlocking { withTimeout(60_000) { while (replies().size == before || chatState.value !is ChatState.Idle) delay(50) } }
        val asked = runBlocking { turns.allMessagesFlow.first().last { it.isUser } }
        // The saved user text carries the document text, the image's size and markers for the
        // image and the PDF. displayText keeps only what the user typed.
        assertTrue("会议定在周五下午三点" in asked.content && "64×48 像素" in asked.content && "[Images 1] [PDF 2]" in asked.content)
        assertEquals("帮我看看这些", asked.displayText)
        // The bubble's entries: every name sent, the image with its kept copy on disk.
        val sent = AttachmentNames.entries(asked.attachmentNames)
        assertEquals(setOf("说明.txt", "照片.png", "两页.pdf"), sent.map { it.name }.toSet())
        // sentFile finds the kept image copy under the files folder.
        assertNotNull(ImageStore.sentFile(File(tmp, "files"), sent.single { it.name == "照片.png" }.image))
    }
}

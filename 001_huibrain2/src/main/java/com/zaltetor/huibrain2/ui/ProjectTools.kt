/*
 * Exposes project-folder operations as model tools: attach registers seven executors with
 * CapabilityRegistry, and each one parses its JSON argument string and calls a private method that
 * returns a finished reply string instead of throwing. Project state comes only through Port, and
 * pick turns an empty or given project name into a folder. Every path the model supplies goes
 * through inside, which keeps it under the project's canonical root. Reading branches on kindOf:
 * images and PDF pages go to vision on the gateway, other documents go to DocumentParser, and long
 * text is cut into LIMIT-code-point segments.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.core.platform.SourceRef
import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.utils.DocumentParser
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 项目相关的模型工具：列出项目、建项目、进入项目、查看项目文件夹、读项目文件、挪文件、改名。 */
class ProjectTools(
    /** 模型通道：读图时借它识别图片。 */
    private val gateway: ModelGateway,
    /** 文件来源读取器：读图、打开 pdf。 */
    internal val source: SourceReader,
    /** 文件 → 它对应的来源引用。 */
    private val refOf: (File) -> SourceRef,
    /** 文件 → 读法（图片、PDF、其他文档）。 */
    private val kindOf: (File) -> Kind,
    /** 文件 → MIME 类型，交给 DocumentParser。 */
    private val mimeOf: (File) -> String?,
    /** 项目的存取：当前项目、全部项目、建项目、进入项目。 */
    internal val port: Port,
    /** 进度头：显示正在读的文件，读不出时标记失败。可空。 */
    internal val phaseBar: PhaseBar? = null
) {
    /** 文件的读法：图片、PDF、其他文档。 */
    enum class Kind { IMAGE, PDF, DOCUMENT }
    /** 项目的存取。 */
    interface Port {
        /** 当前项目；没进项目则 null。 */
        fun current(): Current?
        /** 全部项目。 */
        fun projects(): List<Entry>
        /** 建一个叫 [name] 的项目，结果见 [Created]。 */
        suspend fun create(name: String): Created
        /** 进入 [dir] 对应的项目。 */
        suspend fun enter(dir: File)
    }
    /** 当前项目：名字 + 文件夹 + 文件夹是否还在。 */
    data class Current(val name: String, val dir: File, val exists: Boolean)

    /** 建项目的结果：建好了（名 + 位置）/ 名字已被占 / 没能建成。 */
    sealed interface Created {
        /**
         * Done carries the name and folder the port actually used, and the create reply prints
         * these rather than the requested name.
         */
        data class Done(val name: String, val dir: File) : Created
        data object NameTaken : Created
        data object Failed : Created
    }

    /** 一个项目：名 + 位置 + 最后修改的时间。 */
    data class Entry(val name: String, val dir: File, val modifiedAt: Long)

    /** 把各个项目工具的执行器登记到 CapabilityRegistry。 */
    fun attach() {
        /**
         * Each registration pairs a TOOL_* name with an executor; the project-list executor
         * ignores its argument string entirely.
         */
        CapabilityRegistry.attachExecutor(TOOL_PROJECTS, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String = projects()
        })
        CapabilityRegistry.attachExecutor(TOOL_LIST, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String {
                // A blank or malformed argument string becomes an empty JSONObject, so optString
                // yields empty strings and list falls back to the current project and its root.
                val a = runCatching { JSONObject(args.ifBlank { "{}" }) }.getOrElse { JSONObject() }
                return list(a.optString("project"), a.optString("folder"))
            }
        })
        CapabilityRegistry.attachExecutor(TOOL_READ, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String {
                val a = runCatching { JSONObject(args.ifBlank { "{}" }) }.getOrElse { JSONObject() }
                // Missing keys default to no deep reading, an empty page spec (all pages in
                // pageRange) and segment 1; a non-numeric segment also becomes 1 through optInt.
                return read(
                    a.optString("project"), a.optString("file"),
                    a.optBoolean("deep", false), a.optString("pages"), a.optInt("segment", 1)
                )
            }
        })
        CapabilityRegistry.attachExecutor(TOOL_MOVE, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String {
                val a = runCatching { JSONObject(args.ifBlank { "{}" }) }.getOrElse { JSONObject() }
                // An empty target folder means the project root inside move.
                return move(a.optString("file"), a.optString("to"))
            }
        })
        CapabilityRegistry.attachExecutor(TOOL_RENAME, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String {
                val a = runCatching { JSONObject(args.ifBlank { "{}" }) }.getOrElse { JSONObject() }
                return rename(a.optString("file"), a.optString("name"))
            }
        })
        CapabilityRegistry.attachExecutor(TOOL_ENTER, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String {
                // A parse failure and a missing or whitespace-only name both end as the empty
                // string, so one retry message covers both cases.
                val name = runCatching { JSONObject(args.ifBlank { "{}" }).optString("name") }
                    .getOrDefault("").trim()
                if (name.isEmpty()) return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
                return enter(name)
            }
        })
        CapabilityRegistry.attachExecutor(TOOL_CREATE, object : CapabilityRegistry.ToolExecutor {
            override suspend fun execute(args: String): String {
                val name = runCatching { JSONObject(args.ifBlank { "{}" }).optString("name") }
                    .getOrDefault("").trim()
                if (name.isEmpty()) return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
                // The when covers every Created variant; NameTaken echoes the trimmed requested
                // name, while Done echoes the name the port returned.
                return when (val r = port.create(name)) {
                    is Created.Done -> CREATED.replace("【名称】", r.name).replace("【位置】", r.dir.path)
                    Created.NameTaken -> NAME_TAKEN.replace("【名称】", name)
                    Created.Failed -> CREATE_FAILED
                }
            }
        })
    }

    /** 当前项目的提醒行：没进项目回 null；文件夹不在、为空、有文件各有一种说法，文件最多列 [LINE_MAX_FILES] 个。 */
    suspend fun contextLine(): String? = withContext(Dispatchers.IO) {
        // The body runs on IO because it walks the whole project tree; null means there is no
        // current project, so the caller can leave the line out.
        val cur = port.current() ?: return@withContext null
        if (!cur.exists) return@withContext LINE_MISSING.replace("【项目名】", cur.name)
        // Files come from a recursive walk, sorted newest first, so the listed ones are the most
        // recently modified anywhere in the tree, subfolders included.
        val files = visibleFiles(cur.dir).sortedByDescending { it.lastModified() }
        if (files.isEmpty()) return@withContext LINE_EMPTY.replace("【项目名】", cur.name)
        val shown = files.take(LINE_MAX_FILES).joinToString("；") { entryOf(cur.dir, it) }
        // Example: with 73 files, the newest 50 are listed and the remainder note says 23; at
        // exactly 50 files no note is added.
        val more = if (files.size > LINE_MAX_FILES) LINE_MORE.replace("【N】", (files.size - LINE_MAX_FILES).toString()) else ""
        LINE_WITH_FILES.replace("【项目名】", cur.name).replace("【清单】", shown + more)
    }

    // --- 查看项目清单：全部项目的名字与最后修改时间，当前项目加注 -------------------

    private suspend fun projects(): String = withContext(Dispatchers.IO) {
        val all = port.projects()
        if (all.isEmpty()) return@withContext NO_PROJECTS
        // Folders are compared by canonical path, so a current folder reached through another
        // spelling still matches; if canonicalisation throws, curDir is null and no project is
        // marked.
        val curDir = port.current()?.dir?.let { runCatching { it.canonicalFile }.getOrNull() }
        // SimpleDateFormat is not thread-safe, so a fresh instance is made for each call.
        val fmt = SimpleDateFormat(TIME_PATTERN, Locale.CHINA)
        val head = PROJECTS_HEAD.replace("【N】", all.size.toString())
        // Numbering is 1-based in the order the port returns the projects, and the current-project
        // mark goes after the item text.
        val lines = all.mapIndexed { i, p ->
            val mark = if (curDir != null && runCatching { p.dir.canonicalFile }.getOrNull() == curDir) CURRENT_MARK else ""
            PROJECTS_ITEM
                .replace("【序号】", (i + 1).toString())
                .replace("【名称】", p.name)
                .replace("【时间】", fmt.format(Date(p.modifiedAt))) + mark
        }
        head + "\n" + lines.joinToString("\n")
    }

    // --- 凭项目名定项目 -----------------------------------------------------------

    /** 一回项目定位：成功带上项目，失败带上回复。 */
    private class Pick(val project: Current?, val reply: String)

    /** [project] 空 = 用当前项目；否则按名字（不分大小写）在全部项目里找。 */
    private fun pick(project: String): Pick {
        /**
         * Example: "  Demo " trims to "Demo" and matches a project named "demo", because the
         * lookup ignores case; an empty name means the current project instead.
         */
        val name = project.trim()
        if (name.isEmpty()) {
            val cur = port.current()
                ?: return Pick(null, NO_PROJECT_NAMED)
            // An existing current project passes with an empty reply; if its folder is gone, the
            // missing-folder line is returned without a project.
            return if (cur.exists) Pick(cur, "") else Pick(null, LINE_MISSING.replace("【项目名】", cur.name))
        }
        val notFound = Pick(null, PROJECT_NOT_FOUND.replace("【名称】", name))
        // 带斜杠或“..”的不是项目名，直接算找不到
        if (name.contains('\\') || name.contains('/') || name.contains("..")) return notFound
        /**
         * The first case-insensitive match wins, so two projects that differ only in case resolve
         * to whichever the port lists first.
         */
        val hit = port.projects().firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: return notFound
        /**
         * A named project whose folder is gone is still returned, with exists false; list and read
         * then report the target as not found through their own isDirectory and isFile checks.
         */
        return Pick(Current(hit.name, hit.dir, hit.dir.isDirectory), "")
    }

    private suspend fun enter(name: String): String {
        // pick reads the port's project list and the filesystem, so it runs on IO; port.enter
        // afterwards runs on the caller's context.
        val found = withContext(Dispatchers.IO) { pick(name) }
        val target = found.project ?: return found.reply
        val cur = port.current()
        // Canonical comparison treats two spellings of one folder as the same project; if
        // canonicalisation fails the folders count as different, so entering goes ahead.
        if (cur != null && runCatching { cur.dir.canonicalFile == target.dir.canonicalFile }.getOrDefault(false)) {
            return ALREADY_IN.replace("【名称】", target.name)
        }
        port.enter(target.dir)
        return ENTERED.replace("【名称】", target.name).replace("【位置】", target.dir.path)
    }

    private suspend fun list(project: String, folder: String): String = withContext(Dispatchers.IO) {
        val pk = pick(project)
        val cur = pk.project ?: return@withContext pk.reply
        // A blank folder lists the project root; a folder that resolves outside the root is
        // refused before its existence is checked.
        val dir = if (folder.isBlank()) cur.dir else (inside(cur.dir, folder)
            ?: return@withContext OUTSIDE)
        if (!dir.isDirectory) return@withContext NOT_FOUND.replace("【名称】", folder)
        val entries = (dir.listFiles() ?: emptyArray())
            .filter { visible(it) }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        if (entries.isEmpty()) return@withContext EMPTY_FOLDER
        // Folders get a trailing backslash and no size, whatever the platform separator is; files
        // use the shared entryOf format with size and time.
        entries.joinToString("\n") { f -> if (f.isDirectory) relOf(cur.dir, f) + "\\" else entryOf(cur.dir, f) }
    }

    // --- 查看文件内容：图片识图 / pdf 按页识图 / 其他文档抽字 -----------------------

    private suspend fun read(project: String, name: String, deep: Boolean, pages: String, segment: Int): String {
        val pk = withContext(Dispatchers.IO) { pick(project) }
        val cur = pk.project ?: return pk.reply
        // The name is checked after pick, so a missing project is reported before a missing file
        // name.
        if (name.isBlank()) return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        val f = inside(cur.dir, name) ?: return OUTSIDE
        // Hidden files and the marker file are reported as absent even when they exist.
        if (!f.isFile || !visible(f)) return NOT_FOUND.replace("【名称】", name)
        // 进度头只显示文件名
        val shown = f.name
        // The progress detail is set before reading starts, so it shows even when the read then
        // fails.
        phaseBar?.detail("knowledge_read", shown)
        return try {
            when (kindOf(f)) {
                // 图片只按一段交出
                Kind.IMAGE -> {
                    // If visionJpeg gives null, the model is not called and the generic unreadable
                    // reply follows.
                    val bytes = withContext(Dispatchers.IO) { source.visionJpeg(refOf(f)) }
                    val note = bytes?.let { vision(it, deep) }
                    // The recognised text is passed to VisionNote.of, and only a non-null result
                    // is forwarded to the progress bar.
                    VisionNote.of(note)?.let { phaseBar?.note(VisionNote.imageLine(shown, it)) }
                    // Image text is always clipped as segment 1, whatever segment was requested,
                    // so only the first LIMIT code points come back, with a part note.
                    if (note != null) clip(shown, note, 1) else unreadable(shown, null)
                }
                // PDF reading ignores segment; an overlong PDF result becomes the TOO_LONG reply
                // instead.
                Kind.PDF -> readPdf(f, shown, deep, pages)
                Kind.DOCUMENT -> {
                    val r = DocumentParser.extract(source, refOf(f), mimeOf(f), f.name)
                    // A parser problem wins over any extracted text; blank text with no problem
                    // gets the generic reason.
                    if (r.problem == null && r.text.isNotBlank()) clip(shown, r.text, segment)
                    else unreadable(shown, r.problem)
                }
            }
        } catch (e: CancellationException) {
            throw e  // 取消照常往上抛
        } catch (e: Exception) {
            // 日志只记异常类名
            FileLogger.w(TAG, "读项目文件出错：" + e.javaClass.simpleName)
            // Any other exception, including one from the supplied refOf, kindOf or mimeOf
            // callbacks, becomes the generic unreadable reply, which also marks the phase step
            // failed.
            unreadable(shown, null)
        }
    }

    /** 读 pdf：打开 → 按 [pages] 定页范围（默认全部）→ 各页并行识读 → 按页序拼起来，超长则回分段提示。 */
    private suspend fun readPdf(f: File, shown: String, deep: Boolean, pages: String): String {
        val ref = refOf(f)
        // Any open result other than Ready, including null, is reported with the
        // encrypted-document reason.
        val ready = withContext(Dispatchers.IO) { source.pdfOpen(ref) } as? SourceReader.PdfOpen.Ready
            ?: return unreadable(shown, "对不起！所选文档中有加密件，请您处理。")
        val total = ready.pageCount
        // Example: pages "2-4" on a 10-page file gives indices 1 until 4, which are read as pages
        // 2, 3 and 4.
        val range = pageRange(pages, total)
        // 各页并行识读，同时最多 8 页；结果按页序排列，读不出的页为 null
        val gate = Semaphore(8)
        // vision swallows ordinary errors and returns null, so most page failures arrive as nulls;
        // an exception thrown elsewhere in a page cancels the siblings and is rethrown to read's
        // catch.
        val parts = coroutineScope {
            range.map { i ->
                async {
                    gate.withPermit {
                        val jpeg = withContext(Dispatchers.IO) { source.pdfPageJpeg(ref, i) }
                            ?: return@withPermit null
                        val text = vision(jpeg, deep) ?: return@withPermit null
                        VisionNote.of(text)?.let { phaseBar?.note(VisionNote.imageLine(shown, it)) }
                        "【第${i + 1}页】\n" + text
                    }
                }
            }.awaitAll()
        }
        // One unreadable page fails the whole document instead of returning partial text.
        if (parts.any { it == null }) return unreadable(shown, null)
        val all = parts.filterNotNull().joinToString("\n\n")
        if (all.isBlank()) return unreadable(shown, null)
        // Example: 450000 code points exceed LIMIT, so the reply reports 3 segments; PDF text is
        // never clipped here, and the caller has to narrow the page range instead.
        return if (codePoints(all) > LIMIT) tooLong(shown, segmentsOf(all)) else all
    }

    // --- 识图：经 gateway 通道 -------------------------------------------------------

    /** 把一张图交给模型识读，返回识出的文字；识不出或出错回 null。[deep] 转给通道。 */
    internal suspend fun vision(bytes: ByteArray, deep: Boolean): String? =
        try {
            // A single image is sent with a fixed instruction prompt; blank model text becomes
            // null, so callers treat it like a failure.
            gateway.vision(
                listOf(bytes),
                "必须完整识别图片内容，对图上所有信息进行完整无损地呈现与描述，并保持所呈现或描述内容在图片中的结构和位置关系，尤其是图形和表格等内容。如果图片中包含流程图、结构图和示意图等图形，或公式及方程等，必须对这些结构化内容进行精准描述及客观呈现，如果是流程图，按步骤顺序列出每个节点和走向关系；如果是结构图，列出各部件名称及相互关系；如果是示意图，必须详细阐述图形所表达的机制或原理；如果是公式或方程，必须进行分析与讲解。如果图片中有模糊不清、残缺不全的地方，或者图表过于复杂、无法完整识别，要在识别结果的最开头单独写一行“〔识别提示：……〕”，用一句话说明是什么情况。",
                deep
            ).text.ifBlank { null }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the awaiting scopes in readPdf and read stop normally
            // instead of reading it as an unreadable image.
            throw e
        } catch (e: Exception) {
            // 日志只记异常类名
            FileLogger.w(TAG, "识图失败：" + e.javaClass.simpleName)
            null
        }

    // --- 上限与分段 ----------------------------------------------------------------

    /** 取第 [segment] 段（每段最多 [LIMIT] 个码点）；不止一段且不是最后一段时附上段号提示。 */
    private fun clip(shown: String, all: String, segment: Int): String {
        // Example: with LIMIT 200000, a 450000-code-point text has 3 segments; segment 2 covers
        // code points 200000 to 399999 and gets a part note, and segment 3 runs to the end of the
        // string without one.
        val total = segmentsOf(all)
        if (total <= 1) return all
        // Requests out of range are clamped, so 0 or a negative number gives the first segment and
        // a number that is too large gives the last.
        val wanted = segment.coerceIn(1, total)
        // Offsets are counted in code points, so a surrogate pair is never split between two
        // segments.
        val from = all.offsetByCodePoints(0, (wanted - 1) * LIMIT)
        val to = if (wanted == total) all.length else all.offsetByCodePoints(0, wanted * LIMIT)
        val body = all.substring(from, to)
        return if (wanted < total) body + "\n" + PART.replace("【文件名】", shown)
            .replace("【K】", wanted.toString()).replace("【N】", total.toString()) else body
    }

    /**
     * Ceiling division; an empty string gives 0 segments, and clip then returns it unchanged.
     */
    private fun segmentsOf(all: String): Int =
        (codePoints(all) + LIMIT - 1) / LIMIT

    private fun codePoints(all: String): Int = all.codePointCount(0, all.length)

    /** 内容超过一段上限时的回复，带上总段数。 */
    private fun tooLong(shown: String, segments: Int): String =
        TOO_LONG.replace("【文件名】", shown).replace("【N】", segments.toString())

    /** 读不出的回复：有具体原因 [reason] 就接上，否则用统一的一句。 */
    private fun unreadable(shown: String, reason: String?): String {
        // 读不出 = 这一步没做成，进度头标成失败
        phaseBar?.stepFailed(STEP_PROJECT_READ)
        // Every unreadable reply first marks the phase step failed, so this is only called on the
        // failure paths.
        return UNREADABLE.replace("【文件名】", shown) +
            (reason ?: "这个文件没能打开，请确认文件还在、格式没问题，再试一次。")
    }

    /** 把页码文字（如「3」「2-7」「2到7」）解析成 0 基页区间，超出的夹到 1..total；认不出就是全部页。 */
    private fun pageRange(pages: String, total: Int): IntRange {
        // The range separators are an ASCII or full-width hyphen or tilde, or one of two Chinese
        // range words; anything else, including an empty string, falls back to all pages.
        val m = Regex("^\\s*(\\d+)\\s*[-－~～到至]\\s*(\\d+)\\s*$").find(pages)
        val e = Regex("^\\s*(\\d+)\\s*$").find(pages)
        val (from, to) = when {
            m != null -> m.groupValues[1].toInt() to m.groupValues[2].toInt()
            e != null -> e.groupValues[1].toInt().let { it to it }
            else -> 1 to total
        }
        // Example: "9-3" on a 10-page file gives a = 9 and z = 9, so only page 9 is read; "0"
        // becomes page 1 and "50" becomes the last page.
        val a = from.coerceIn(1, total)
        val z = to.coerceIn(a, total)
        return (a - 1) until z
    }

    // --- 挪文件：在当前项目文件夹里挪到另一个文件夹 ------------------------------------

    private suspend fun move(name: String, to: String): String = withContext(Dispatchers.IO) {
        // Move and rename act only on the current project, while list and read also accept a
        // project name.
        val cur = port.current()
            ?: return@withContext NOT_IN_PROJECT
        if (!cur.exists) return@withContext LINE_MISSING.replace("【项目名】", cur.name)
        if (name.isBlank()) return@withContext "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        val root = cur.dir.canonicalFile
        val f = inside(cur.dir, name) ?: return@withContext OUTSIDE
        // The root itself, missing paths, hidden entries and the marker file are all reported as
        // not found.
        if (f == root || !f.exists() || !visible(f)) return@withContext NOT_FOUND.replace("【名称】", name)
        val dir = if (to.isBlank()) root else (inside(cur.dir, to)
            ?: return@withContext OUTSIDE)
        // A destination that does not exist yet is allowed and is created by mkdirs below; an
        // existing file at that path is refused.
        if (dir.exists() && !dir.isDirectory) return@withContext NOT_FOUND.replace("【名称】", to)
        // Both paths are canonical from inside, so a prefix check that includes the separator
        // catches moves into the folder's own subtree without matching a sibling such as "ab" for
        // "a".
        if (f.isDirectory && dir.let { d -> d == f || d.path.startsWith(f.path + File.separator) }) {
            return@withContext INTO_ITSELF
        }
        val where = if (dir == root) cur.name else relOf(root, dir)
        // A file that is already in the target folder is reported as moved without touching the
        // filesystem.
        if (f.parentFile?.canonicalFile == dir) {
            return@withContext MOVED.replace("【名称】", f.name).replace("【位置】", where)
        }
        // Names clash case-insensitively, so a file is never placed next to a sibling that differs
        // only in case; the same reply is given for any match.
        if ((dir.listFiles() ?: emptyArray()).any { it.name.equals(f.name, ignoreCase = true) }) {
            return@withContext TARGET_TAKEN.replace("【位置】", where).replace("【名称】", f.name)
        }
        try {
            dir.mkdirs()
            // If mkdirs could not create the folder, Files.move throws and the reply says the file
            // stayed where it was.
            Files.move(f.toPath(), File(dir, f.name).toPath())
            MOVED.replace("【名称】", f.name).replace("【位置】", where)
        } catch (e: Exception) {
            FileLogger.w(TAG, "挪项目文件没成：" + e.javaClass.simpleName)
            OP_FAILED.replace("【名称】", f.name)
        }
    }

    // --- 改名：只改名字，不挪位置；文件没写扩展名时沿用原扩展名 --------------------------

    private suspend fun rename(name: String, newName: String): String = withContext(Dispatchers.IO) {
        val cur = port.current()
            ?: return@withContext NOT_IN_PROJECT
        if (!cur.exists) return@withContext LINE_MISSING.replace("【项目名】", cur.name)
        if (name.isBlank() || newName.isBlank()) return@withContext "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        val root = cur.dir.canonicalFile
        val f = inside(cur.dir, name) ?: return@withContext OUTSIDE
        if (f == root || !f.exists() || !visible(f)) return@withContext NOT_FOUND.replace("【名称】", name)
        val n = newName.trim()
        // 新名字只能是一个名字：不能带路径字符，不能只剩点和空格，也不能是项目标记文件名
        if (n.any { it in BAD_CHARS }) return@withContext BAD_NAME
        // Names made only of dots and spaces, such as ".." or ". ", are refused, together with the
        // marker name.
        if (n.trimEnd('.', ' ').isEmpty() || n == MARKER) return@withContext BAD_NAME
        val ext = f.extension
        // Example: renaming report.pdf to "final" gives final.pdf, while "final.txt" is kept as
        // given; folders and files without an extension take the new name unchanged.
        val target = if (f.isFile && ext.isNotEmpty() && !n.contains('.')) "$n.$ext" else n
        // An unchanged name is reported as renamed without any filesystem call.
        if (target == f.name) return@withContext RENAMED.replace("【旧名】", f.name).replace("【新名】", target)
        val dir = f.parentFile
        // 只差大小写时改的是自己，不算撞名
        val caseOnly = target.equals(f.name, ignoreCase = true)
        if (!caseOnly && (dir.listFiles() ?: emptyArray()).any { it.name.equals(target, ignoreCase = true) }) {
            return@withContext RENAME_TAKEN.replace("【名称】", target)
        }
        try {
            val dst = File(dir, target)
            // The temporary name carries a nanoTime suffix, which makes a clash with an existing
            // sibling unlikely.
            if (caseOnly) {
                // 不分大小写的文件系统上直接改大小写可能无效，先挪到临时名再挪到目标名
                val via = File(dir, f.name + ".改名中" + System.nanoTime())
                Files.move(f.toPath(), via.toPath())
                Files.move(via.toPath(), dst.toPath())
            } else {
                Files.move(f.toPath(), dst.toPath())
            }
            RENAMED.replace("【旧名】", f.name).replace("【新名】", target)
        } catch (e: Exception) {
            FileLogger.w(TAG, "项目文件改名没成：" + e.javaClass.simpleName)
            OP_FAILED.replace("【名称】", f.name)
        }
    }

    // --- 按名字找项目里的图片 ---------------------------------------------------------

    /** 在当前项目文件夹里按名字找一张图片（png/jpg/jpeg）；名字没带扩展名时依次试这几种扩展名。找不到或不是图片回 null。 */
    fun findImage(name: String): File? {
        // Only the current project is searched, and only while its folder still exists.
        val cur = port.current()?.takeIf { it.exists } ?: return null
        if (name.isBlank()) return null
        val firstPassCandidate = inside(cur.dir, name)
        val fuzzyCandidates = ArrayList<File>(2)
        if (firstPassCandidate != null) fuzzyCandidates.add(firstPassCandidate)
        // Extensions are tried only when the given name has none; the bare name stays first, but
        // the filter below rejects it, so the first existing png, jpg or jpeg file wins.
        if (firstPassCandidate != null && firstPassCandidate.extension.isEmpty()) {
            for (ext in IMAGE_EXTS) {
                inside(cur.dir, "$name.$ext")?.let { fuzzyCandidates.add(it) }
            }
        }
        // The extension check ignores case, so PHOTO.JPG qualifies.
        return fuzzyCandidates.firstOrNull { it.isFile && visible(it) && it.extension.lowercase() in IMAGE_EXTS }
    }

    /** 当前是否在一个文件夹还在的项目里。 */
    fun inProject(): Boolean = port.current()?.exists == true

    // --- 通用 ----------------------------------------------------------------------

    /** rel（相对路径或裸名）落在 root 下则返回其 File，否则 null（防 ../ 逃逸）。 */
    private fun inside(root: File, rel: String): File? = runCatching {
        // Both sides are canonicalised, so ".." segments and links are resolved before the
        // containment check; leading slashes are stripped so "/a" means root/a.
        val r = root.canonicalFile
        val f = File(r, rel.trim().trimStart('\\', '/')).canonicalFile
        // The root itself counts as inside; any exception becomes null, which callers turn into
        // the outside reply.
        if (f == r || f.path.startsWith(r.path + File.separator)) f else null
    }.getOrNull()

    /**
     * Hiddenness comes from File.isHidden, whose rule depends on the platform.
     */
    private fun visible(f: File): Boolean = f.name != MARKER && !f.isHidden

    /**
     * onEnter keeps the walk out of hidden folders, while the start directory is always entered
     * even if it is hidden itself.
     */
    private fun visibleFiles(dir: File): List<File> = dir.walkTopDown()
        .onEnter { it == dir || visible(it) }
        .filter { it.isFile && visible(it) }
        .toList()

    /**
     * The result uses the platform's separator, so listed paths look different on different
     * systems.
     */
    private fun relOf(root: File, f: File): String = f.relativeTo(root).path

    /** 一条文件信息：相对路径 + 大小 + 最后修改时间——供文件清单和当前项目提醒行共用。 */
    private fun entryOf(root: File, f: File): String =
        relOf(root, f) + "（" + SizeText.of(f.length()) + "，" +
            SimpleDateFormat(TIME_PATTERN, Locale.CHINA).format(Date(f.lastModified())) + "）"

    /**
     * Reply templates hold bracketed placeholders that the methods fill with plain String.replace,
     * so renaming a placeholder here means changing every matching replace call.
     */
    companion object {
        private const val TAG = "ProjectTools"

        /**
         * These strings are the names attach registers the executors under; changing one changes
         * the name the tool is found by.
         */
        const val TOOL_PROJECTS = "list_projects"
        const val TOOL_LIST = "list_project_files"
        const val TOOL_READ = "read_project_file"
        const val TOOL_CREATE = "create_project"
        const val TOOL_ENTER = "enter_project"
        const val TOOL_MOVE = "move_project_file"
        const val TOOL_RENAME = "rename_project_file"

        /** 读不出时在进度头标成失败的步骤。 */
        private const val STEP_PROJECT_READ = "project_read"

        /** 新名字里不能出现的字符。 */
        private const val BAD_CHARS = "\\/:*?\"<>|"

        /** 当作图片的扩展名。 */
        private val IMAGE_EXTS = listOf("png", "jpg", "jpeg")

        /** 项目文件夹里的标记文件名：不列出，也不能改成这个名字。 */
        const val MARKER = ".huibrain_project"

        /** 一段最多多少个码点，超了分段续读。 */
        const val LIMIT = 200000

        /** 修改时间的格式。 */
        private const val TIME_PATTERN = "M月d日 HH:mm"

        const val NO_PROJECTS = "现在还没有任何项目。"

        /** 提醒行里最多列出的文件数。 */
        const val LINE_MAX_FILES = 50

        /** 当前项目提醒行的几种说法：有文件、空文件夹、还有没列出的、文件夹不见了。 */
        const val LINE_WITH_FILES = "（当前项目：【项目名】。你这一轮做好的文件会存进这个项目的文件夹。文件夹里现有的文件：【清单】）"
        const val LINE_EMPTY = "（当前项目：【项目名】。你这一轮做好的文件会存进这个项目的文件夹。文件夹里现在还没有文件）"
        const val LINE_MORE = "；另有【N】份没有列出"
        /**
         * pick, move and rename also use this line as their reply when the current project's
         * folder is gone.
         */
        const val LINE_MISSING = "（当前项目：【项目名】。这个项目的文件夹找不到了，可能被移走或删掉了；你这一轮做好的文件会存进应用自己的文件夹，请如实告诉用户。）"
        const val NOT_IN_PROJECT = "现在没有进入项目，项目文件夹用不了。"

        const val NOT_FOUND = "项目文件夹里没有【名称】。"

        /** 路径落在当前项目文件夹外面时的回复。 */
        const val OUTSIDE = "只能在当前项目文件夹里面看、读、挪、改名。"
        const val EMPTY_FOLDER = "这个文件夹里还没有文件。"
        /**
         * The figure in this text is written by hand and does not follow LIMIT.
         */
        const val TOO_LONG = "【文件名】这一次要读的内容超过 20 万字，一轮交不完。PDF 请把起止页的范围缩小一些再读；别的文件共有【N】段，请一段一段读。"
        /** 分段时附在段尾的段号提示。 */
        const val PART = "（这是【文件名】的第【K】段，共【N】段）"
        const val UNREADABLE = "【文件名】读不出来。"
        const val NAME_TAKEN = "已经有叫【名称】的项目了。"

        /** 建项目的回复。 */
        const val CREATED = "项目【名称】建好了，已经切进去，项目文件夹在：【位置】。"
        const val CREATE_FAILED = "项目文件夹没能建成，这台电脑上那个位置可能写不进去。"
        const val MOVED = "已把【名称】挪到【位置】。"
        const val RENAMED = "已把【旧名】改名为【新名】。"

        /** 目标位置已有同名项时的回复。 */
        const val TARGET_TAKEN = "【位置】里已经有【名称】了，没有挪，也没有覆盖。"
        const val RENAME_TAKEN = "这里已经有叫【名称】的了，没有改名。"

        /** 新名字不合法时的回复。 */
        const val BAD_NAME = "新名字只写名字，不能带位置，也不能用 \\ / : * ? \" < > | 这几个字符。"

        /** 把文件夹挪进它自己里面时的回复。 */
        const val INTO_ITSELF = "不能把一个文件夹挪进它自己里面。"
        /**
         * Move and rename both use this reply for any exception from their move step.
         */
        const val OP_FAILED = "【名称】没能挪动或改名，还在原处、还是原来的名字。"

        const val PROJECTS_HEAD = "共有【N】个项目："
        /**
         * Each project gets one line under the head, with the time taken from Entry.modifiedAt and
         * formatted with TIME_PATTERN.
         */
        const val PROJECTS_ITEM = "【序号】. 【名称】（修改于 【时间】）"
        /** 项目清单里标识当前项目的注标。 */
        const val CURRENT_MARK = "〔当前项目〕"

        /** 没进项目又没给项目名时的回复。 */
        const val NO_PROJECT_NAMED = "现在没有进入项目。纯聊天时，只在用户明确要求、或完成用户交给的任务需要时才能查看项目，并要指明项目名称；不知道有哪些项目，可以先列出全部项目。"
        /** 进入项目的回复。 */
        const val ENTERED = "已进入项目【名称】，项目文件夹在：【位置】。"
        const val ALREADY_IN = "现在已经在项目【名称】里了。"
        const val PROJECT_NOT_FOUND = "没有找到名叫《【名称】》的项目，可以先列出全部项目核对一下名称。"
    }
}

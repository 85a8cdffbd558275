/*
 * Merges a phone backup, which is a SQLite file, into the desktop database table by table, adding
 * only rows the desktop does not have yet. checkHeader screens the file by its SQLite magic string
 * and user_version before anything else reads it, and import moves the work onto the IO
 * dispatcher. Merger reads each source table through forEachSrc and skips rows whose dedup key
 * (turnId, docId, fact id or feedback tuple) already exists locally. It inserts the rest with
 * fresh local ids, merging chat events first so that eventMap and traceMap can rewrite the id
 * references stored in later tables. Per-table counts and flags come back as Result.Done.
 */
package com.zaltetor.huibrain2.desktop

import androidx.room.PooledConnection
import androidx.sqlite.SQLiteConnection
import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.data.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/// 把手机备份追加合并进电脑上已有的库：只追加新数据，本地已有的按键去重跳过，
/// 引用的 id 换成本地 id。
object DesktopAppendImport {

    private const val TAG = "AppendImport"

    /// 备份文件头里要求的 schema 版本号。
    const val SUPPORTED_VERSION = 10

    /**
     * Outcome of an import, where text is the message shown to the user in either case.
     */
    sealed interface Result {
        val text: String
        data class Done(val newChats: Int, val newDocs: Int, val newFacts: Int,
                         val skippedChats: Int, val hasMedia: Boolean,
                         val rows: Map<String, Int>) : Result {
            /**
             * Built on each read, and the second sentence is appended only when hasMedia is set.
             */
            override val text: String get() = buildString {
                append("导入完成：新增对话 %1\$d 条、知识 %2\$d 份、记忆 %3\$d 条；已有的 %4\$d 条没有重复导入。"
                    .format(newChats, newDocs, newFacts, skippedChats))
                if (hasMedia) append("手机上画的图片和做好的文件不在备份里，这几轮对话照样带过来了，只是图片和文件卡片不会显示。")
            }
        }
        data class Rejected(override val text: String) : Result
    }

    /// 备份库里应有的表。
    val REQUIRED_TABLES = listOf("messages", "chat_events", "tool_traces", "knowledge_documents",
        "knowledge_chunks", "profile_facts", "memory_feedback", "memory_extractions")

    /**
     * Returns null when the file is acceptable and otherwise a message ready to show; it reads
     * only the first 100 bytes.
     */
    fun checkHeader(backup: File): String? {
        val header = try {
            // A file shorter than 100 bytes yields null here, so it is rejected as not a backup
            // rather than as unreadable.
            java.io.RandomAccessFile(backup, "r").use { raf ->
                if (raf.length() < 100) null else ByteArray(100).also { raf.readFully(it) }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, and any read failure maps to the same
            // unreadable-file message.
            FileLogger.w(TAG, "备份读不出：${e.javaClass.simpleName}")
            return "这个文件读不出来，请确认它没有损坏，或重新拷贝一份。"
        }
        // Every SQLite 3 database starts with this fixed 16-byte ASCII string ending in a NUL
        // byte.
        if (header == null || String(header, 0, 16, Charsets.US_ASCII) != "SQLite format 3\u0000") {
            return "这不是小慧的备份文件，请重新选择。"
        }
        // 文件头偏移 60 处的大端 user_version
        val version = ((header[60].toInt() and 0xff) shl 24) or
            ((header[61].toInt() and 0xff) shl 16) or
            ((header[62].toInt() and 0xff) shl 8) or
            (header[63].toInt() and 0xff)
        // Bytes 00 00 00 0A at offset 60 give version 10, the only accepted value, so older and
        // newer schemas are both refused with different advice.
        return when {
            version < SUPPORTED_VERSION -> "这份备份来自旧版小慧，电脑版读不了。请先把手机上的小慧更新到最新版，再重新导出一份。"
            version > SUPPORTED_VERSION -> "这份备份来自更新版本的小慧，请先把电脑上的小慧更新到最新版再导入。"
            else -> null
        }
    }

    /// 跑在 IO 线程。
    /// [faultAfterRows] 正数 = 写满 N 行后人为抛错（测试用）。
    suspend fun import(
        db: AppDatabase, backup: File, workDir: File, faultAfterRows: Int = -1,
    ): Result = withContext(Dispatchers.IO) {
        // Runs the whole merge on the IO dispatcher, passing the same arguments to runImport in
        // the order backup, workDir, db, faultAfterRows.
        runImport(backup, workDir, db, faultAfterRows)
    }

    /**
     * Reads the first column of each result row as text and drops NULLs; use closes the statement
     * even if stepping throws.
     */
    internal fun SQLiteConnection.queryStrings(sql: String): List<String> = prepare(sql).use { st ->
        buildList { while (st.step()) if (!st.isNull(0)) add(st.getText(0)) }
    }

    /**
     * Same as queryStrings but reads integers, and here it reads the extraction cursor.
     */
    private fun SQLiteConnection.queryLongs(sql: String): List<Long> = prepare(sql).use { st ->
        buildList { while (st.step()) if (!st.isNull(0)) add(st.getLong(0)) }
    }

    /// 把备份库 [src] 逐表合并进本地库 [dst]。
    internal class Merger(
        private val src: SQLiteConnection,
        private val dst: PooledConnection,
        private val faultAfterRows: Int,
    ) {
        /**
         * Total rows inserted across all tables, which drives the injected fault in insert.
         */
        private var written = 0
        /**
         * Per-table insert counts kept in first-insert order and returned as Result.Done.rows.
         */
        private val rows = LinkedHashMap<String, Int>()
        /// 手机 eventId → 本地 eventId。
        val eventMap = HashMap<Long, Long>()
        /// 手机 traceId → 本地 traceId。
        val traceMap = HashMap<Long, Long>()
        /// 本地各表的列名缓存。
        private val dstColumns = HashMap<String, List<String>>()

        /**
         * Step order matters because knowledge chunks and profile facts rewrite their stored event
         * ids through eventMap, which only exists after the event pass. Likewise, traceMap is
         * filled before the full tool_traces pass. Source rows lacking a turnId, docId or fact id
         * are skipped silently.
         */
        suspend fun run(): Result.Done {
            // ── 0) 手机上记忆抽取已推进到的游标 ──
            val baseline = src.queryLongs("SELECT lastSuccessCursor FROM memory_extractions")
                .firstOrNull() ?: 0L
            // ── 1) chat_events：本地已有的 turnId 跳过 ──
            val dstEventTurns = dstStrings("SELECT DISTINCT turnId FROM chat_events").toHashSet()
            var newChats = 0
            val droppedEvents = ArrayList<Row>()
            // Dedup works per turn, so if any event of a turnId exists locally, every phone event
            // of that turn is dropped.
            forEachSrc("SELECT * FROM chat_events ORDER BY id") { r ->
                val tid = r.str("turnId") ?: return@forEachSrc
                if (tid in dstEventTurns) {
                    droppedEvents.add(r)
                    return@forEachSrc
                }
                // Rounds the phone had already extracted bring their facts along; not again here.
                if (r.long("id") <= baseline) r.values["excludedFromExtraction"] = 1L
                // The phone's own event id is compared with baseline, which is 0 when
                // memory_extractions is empty; insert omits that id, so newId is the fresh local
                // rowid.
                val newId = insert("chat_events", r)
                eventMap[r.long("id")] = newId
                newChats++
            }
            // 跳过的事件按（turnId + role + timestamp）对到本地行，补上 id 映射。
            for ((tid, list) in droppedEvents.groupBy { it.str("turnId")!! }) {
                // Local events of the turn are bucketed by (role, timestamp) in id order, and each
                // phone row takes the first unused match. For example, two phone rows (user, 100)
                // meet two local ones and map to them oldest first, while a phone row with no
                // match stays unmapped.
                val mine = dstRows(
                    "SELECT id, role, timestamp FROM chat_events WHERE turnId = ? ORDER BY id", arrayOf(tid),
                )
                val pool = mine.groupBy { it.str("role") to it.long("timestamp") }
                    .mapValues { ArrayDeque(it.value) }
                for (r in list) {
                    val hit = pool[r.str("role") to r.long("timestamp")]?.removeFirstOrNull() ?: continue
                    eventMap[r.long("id")] = hit.long("id")
                }
            }
            // ── 2) messages：本地已有的 turnId 跳过 ──
            val dstMsgTurns = dstStrings("SELECT DISTINCT turnId FROM messages").toHashSet()
            // Messages get no id mapping, and a turn already present locally is skipped whole.
            forEachSrc("SELECT * FROM messages ORDER BY id") { r ->
                val tid = r.str("turnId") ?: return@forEachSrc
                if (tid in dstMsgTurns) return@forEachSrc
                insert("messages", r)
            }
            // ── 3) tool_traces：本地已有的轮按（toolName, startedAt, roundIndex）建 traceId 映射，其余照搬 ──
            val dstTraceTurns = dstStrings("SELECT DISTINCT turnId FROM tool_traces").toHashSet()
            val droppedTraces = ArrayList<Row>()
            // This first pass reads only the key columns, to collect phone traces from turns
            // already present locally, and inserts nothing.
            forEachSrc("SELECT id, turnId, toolName, startedAt, roundIndex FROM tool_traces ORDER BY id") { r ->
                val tid = r.str("turnId") ?: return@forEachSrc
                if (tid in dstTraceTurns) droppedTraces.add(r)
            }
            for ((tid, list) in droppedTraces.groupBy { it.str("turnId")!! }) {
                val mine = dstRows(
                    "SELECT id, toolName, startedAt, roundIndex FROM tool_traces WHERE turnId = ? ORDER BY id", arrayOf(tid),
                )
                // Matching mirrors the event pass, keyed on (toolName, startedAt, roundIndex); a
                // missing startedAt or roundIndex reads as 0 through Row.long.
                val pool = mine.groupBy { Triple(it.str("toolName"), it.long("startedAt"), it.long("roundIndex")) }
                    .mapValues { ArrayDeque(it.value) }
                for (r in list) {
                    val hit = pool[Triple(r.str("toolName"), r.long("startedAt"), r.long("roundIndex"))]
                        ?.removeFirstOrNull() ?: continue
                    traceMap[r.long("id")] = hit.long("id")
                }
            }
            var hasMedia = false
            // The second pass goes over full rows, and hasMedia becomes true as soon as any
            // traceRow call returns true.
            forEachSrc("SELECT * FROM tool_traces ORDER BY id") { r ->
                if (traceRow(r, dstTraceTurns)) hasMedia = true
            }
            // ── 4) 知识：按 docId 去重，只搬新文档的分块 ──
            val dstDocIds = dstStrings("SELECT docId FROM knowledge_documents").toHashSet()
            // Only documents inserted in this run are recorded, so chunks of documents that
            // already existed locally are never copied.
            val importedDocs = HashSet<String>()
            forEachSrc("SELECT * FROM knowledge_documents") { r ->
                val docId = r.str("docId") ?: return@forEachSrc
                if (docId in dstDocIds) return@forEachSrc
                insert("knowledge_documents", r)
                importedDocs.add(docId)
            }
            forEachSrc("SELECT * FROM knowledge_chunks ORDER BY id") { r ->
                val docId = r.str("sourceDocumentId") ?: return@forEachSrc
                if (docId !in importedDocs) return@forEachSrc
                // Event ids in the chunk are rewritten before insert, and a null or blank value
                // passes through unchanged.
                r.values["sourceChatEventIds"] = rewriteIdArray(r.str("sourceChatEventIds"))
                insert("knowledge_chunks", r)
            }
            // ── 5) 记忆事实：按 id 去重 ──
            val dstFactIds = dstStrings("SELECT id FROM profile_facts").toHashSet()
            var newFacts = 0
            forEachSrc("SELECT * FROM profile_facts") { r ->
                val id = r.str("id") ?: return@forEachSrc
                if (id in dstFactIds) return@forEachSrc
                r.str("sourceEventIds")?.let { r.values["sourceEventIds"] = rewriteIdArray(it) }
                // keepId writes the phone's text id as the row key, since it was checked against
                // local ids above; sourceEventIds is rewritten only when non-null.
                insert("profile_facts", r, keepId = true)
                newFacts++
            }
            // ── 6) 抽取反馈：按（factId, action, createdAt, detailJson）去重 ──
            val dstFeedback = dstRows("SELECT factId, action, createdAt, detailJson FROM memory_feedback", emptyArray())
                .map { listOf(it.str("factId"), it.str("action"), it.long("createdAt"), it.str("detailJson")) }
                .toHashSet()
            // Rows are compared on the whole four-value tuple, nulls included, against local rows
            // loaded once before the loop; a fresh rowid is assigned.
            forEachSrc("SELECT * FROM memory_feedback ORDER BY id") { r ->
                val key = listOf(r.str("factId"), r.str("action"), r.long("createdAt"), r.str("detailJson"))
                if (key in dstFeedback) return@forEachSrc
                insert("memory_feedback", r)
            }
            // newDocs counts documents inserted in this run, and skippedChats counts dropped
            // individual events, not turns.
            return Result.Done(newChats, importedDocs.size, newFacts, droppedEvents.size, hasMedia, rows)
        }

        // ── id 数组改写：按 eventMap 换成本地 id，映射不到的丢弃；解析不了原样返回 ──
        fun rewriteIdArray(json: String?): String? {
            // Null or blank input comes back unchanged, and so does text that is not a JSON array.
            if (json.isNullOrBlank()) return json
            val arr = runCatching { JSONArray(json) }.getOrNull() ?: return json
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                // Only mapped ids survive, so [3, 7, 9] with eventMap {3→120, 9→131} becomes
                // [120,131].
                eventMap[arr.optLong(i, -1)]?.let { out.put(it) }
            }
            return out.toString()
        }

        // ── 产出标识改写：按 traceMap 换 id，映射不到记 0 ──
        fun rewriteOutputId(json: String?): String? {
            if (json.isNullOrBlank()) return json
            // Unparsable JSON or an object without an id comes back untouched, and an id missing
            // from traceMap becomes 0.
            val obj = runCatching { JSONObject(json) }.getOrNull() ?: return json
            if (!obj.has("id")) return json
            val newId = traceMap[obj.optLong("id", 0)] ?: 0L
            // 只命中一处时就地替换，其余字节不动；否则整体重写。
            val pattern = Regex("(\"id\"\\s*:\\s*)\"?" + Regex.escape(obj.opt("id").toString()) + "\"?")
            // The pattern matches the id key with its old value, quoted or not. With exactly one
            // match only that span changes, so {"id":"12","n":1} with 12→40 becomes
            // {"id":40,"n":1}. With zero or several matches, the whole object is re-serialized
            // with its top-level id replaced.
            return if (pattern.findAll(json).count() == 1) {
                pattern.replace(json) { m -> (m.groupValues[1] + newId) }
            } else {
                obj.put("id", newId).toString()
            }
        }

        // ── 底层：本地列名、插入与绑定 ──
        private suspend fun columnsOf(table: String): List<String> = dstColumns.getOrPut(table) {
            // Local column names are cached per table for the whole merge; field 1 of each
            // table_info row is the column name.
            dst.usePrepared("PRAGMA table_info($table)") { st ->
                val cols = ArrayList<String>()
                while (st.step()) cols.add(st.getText(1))
                cols
            }
        }

        suspend fun insert(table: String, r: Row, keepId: Boolean = false): Long {
            // Only columns defined locally and present in the source row are written, so
            // source-only columns drop and local-only ones take their defaults. id is left out
            // unless keepId is set, letting SQLite assign a new rowid.
            val cols = columnsOf(table).filter { (keepId || it != "id") && it in r.values }
            val placeholders = cols.joinToString(",") { "?" }
            val colList = cols.joinToString(",") { "`$it`" }
            val sql = "INSERT INTO $table ($colList) VALUES ($placeholders)"
            dst.usePrepared(sql) { st ->
                cols.forEachIndexed { i, c -> bind(st, i + 1, r.values[c]) }
                st.step()
            }
            written++
            rows[table] = (rows[table] ?: 0) + 1
            // With faultAfterRows at 3, the third insert throws after its row is already written,
            // and values of 0 or below never throw.
            if (faultAfterRows in 1..written) throw IllegalStateException("测试注入：写到第 $written 行抛错")
            return dst.usePrepared("SELECT last_insert_rowid()") { st -> st.step(); st.getLong(0) }
        }

        /**
         * Int is widened to long, and any other unlisted type is stored as its toString text.
         */
        private fun bind(st: androidx.sqlite.SQLiteStatement, i: Int, v: Any?) {
            when (v) {
                null -> st.bindNull(i)
                is Long -> st.bindLong(i, v)
                is Int -> st.bindLong(i, v.toLong())
                is Double -> st.bindDouble(i, v)
                is String -> st.bindText(i, v)
                is ByteArray -> st.bindBlob(i, v)
                else -> st.bindText(i, v.toString())
            }
        }

        private fun readRow(st: androidx.sqlite.SQLiteStatement): Row {
            val m = LinkedHashMap<String, Any?>()
            // Values are keyed by column name in result order, so later steps can overwrite them
            // in place before insert.
            for (i in 0 until st.getColumnCount()) {
                // 列类型：1 整数、2 浮点、4 BLOB、5 NULL，其余按文本读
                m[st.getColumnName(i)] = when (st.getColumnType(i)) {
                    1 -> st.getLong(i)
                    2 -> st.getDouble(i)
                    4 -> st.getBlob(i)
                    5 -> null
                    else -> st.getText(i)
                }
            }
            return Row(m)
        }

        private suspend fun forEachSrc(sql: String, each: suspend (Row) -> Unit) {
            // Each row is decoded into a fresh Row before the callback runs, so the callback may
            // edit its values.
            src.prepare(sql).use { st -> while (st.step()) each(readRow(st)) }
        }

        private suspend fun dstRows(sql: String, args: Array<String>): List<Row> = dst.usePrepared(sql) { st ->
            args.forEachIndexed { i, a -> st.bindText(i + 1, a) }
            val out = ArrayList<Row>()
            while (st.step()) out.add(readRow(st))
            out
        }

        private suspend fun dstStrings(sql: String): List<String> = dst.usePrepared(sql) { st ->
            val out = ArrayList<String>()
            // NULL values are skipped, so the key sets built from this never contain null.
            while (st.step()) if (!st.isNull(0)) out.add(st.getText(0))
            out
        }
    }

    /**
     * long treats missing or non-numeric values as 0, and str returns null for anything not stored
     * as text, so a row whose key is an integer is skipped.
     */
    internal class Row(val values: LinkedHashMap<String, Any?>) {
        fun long(c: String): Long = (values[c] as? Number)?.toLong() ?: 0L
        fun str(c: String): String? = values[c] as? String
    }

    /// 会产出图片或文件的工具：这些产物不在备份里。
    internal val MEDIA_TOOLS = setOf(
        "generate_image", "generate_ppt", "export_word", "export_excel",
        "send_output", "edit_output",
    )

    /// 参数里带产出 id 的工具。
    internal val OUTPUT_ID_TOOLS = setOf("send_output", "get_output_source", "edit_output")
}

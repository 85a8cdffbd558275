package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.data.ToolTrace
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 成品台账：从工具账（tool_traces）里读出做过的每一份 PPT、Word、Excel。
 * 编号就是产出它的那条工具账的 id；原稿取自那次调用交给工具的内容，改稿（edit_output）顺着链回到最初的原稿。
 */
class OutputLedger(private val source: Source) {

    /** 台账的数据来源：状态为 ok 的工具账，以及某一轮的重发时刻。 */
    interface Source {
        suspend fun okTraces(toolNames: List<String>): List<ToolTrace>
        suspend fun resentAt(turnId: String): Long?
    }

    enum class Kind(val label: String) { PPT("PPT"), WORD("Word"), EXCEL("Excel") }

    /** 一份成品：[id] 为产出它的工具账 id，[path] 为落盘文件。 */
    data class Output(val id: Long, val kind: Kind, val fileName: String, val path: String, val trace: ToolTrace) {
        fun exists(): Boolean = File(path).exists()
    }

    /** 成品当时的原稿：PPT/Word 为 markdown，Excel 为整份表格数据 JSON。 */
    data class Draft(val text: String, val kind: Kind, val title: String)

    sealed interface DraftResult {
        data object NotOutput : DraftResult
        data class Broken(val brokenAt: Long) : DraftResult
        data class Ok(val draft: Draft) : DraftResult
    }

    /** 读一次工具账，之后的查询都在这份快照上做。 */
    suspend fun snapshot(): Snapshot {
        val all = source.okTraces(TOOLS)
        // 重发过的轮次只认重发之后的账（同 attachGeneratedContent）。
        val resent = all.map { it.turnId }.distinct().associateWith { source.resentAt(it) }
        return Snapshot(all.filter { t -> resent[t.turnId]?.let { t.startedAt >= it } != false })
    }

    class Snapshot internal constructor(private val traces: List<ToolTrace>) {
        private val byId = traces.associateBy { it.id }
        private val outputs: List<Output> = traces.filter { it.toolName in PRODUCERS }
            .mapNotNull { t ->
                val path = t.resultSummary.substringAfter(PATH_MARK, "").trim()
                val kind = kindOf(path) ?: return@mapNotNull null
                Output(t.id, kind, File(path).name, path, t)
            }
            .sortedWith(compareByDescending<Output> { it.trace.startedAt }.thenByDescending { it.id })
        private val chartArgs = HashMap<ChartSpec, String>()

        /** 全部成品，从新到旧。 */
        fun outputs(): List<Output> = outputs

        fun outputOf(id: Long): Output? = outputs.firstOrNull { it.id == id }

        fun draftOf(id: Long): DraftResult {
            val out = outputOf(id) ?: return DraftResult.NotOutput
            return draftOfTrace(out.trace, out.kind)
        }

        private fun draftOfTrace(t: ToolTrace, kind: Kind): DraftResult {
            val args = runCatching { JSONObject(t.argumentsJson) }.getOrNull() ?: JSONObject()
            return when (t.toolName) {
                "export_excel" -> DraftResult.Ok(Draft(t.argumentsJson, kind, args.optString("title").trim()))
                "edit_output" -> {
                    val from = args.optLong("id", 0L)
                    val base = byId[from]?.takeIf { it.toolName in PRODUCERS } ?: return DraftResult.Broken(from)
                    when (val r = draftOfTrace(base, kind)) {
                        is DraftResult.Ok -> {
                            val edits = OutputEdit.parseEdits(args) ?: return DraftResult.Broken(t.id)
                            val text = (OutputEdit.apply(r.draft.text, edits) as? OutputEdit.Applied.Ok)?.text
                                ?: return DraftResult.Broken(t.id)
                            DraftResult.Ok(r.draft.copy(text = text))
                        }
                        else -> r
                    }
                }
                else -> DraftResult.Ok(Draft(args.optString("markdown").trim(), kind, args.optString("title").trim()))
            }
        }

        /** 这份成品做出来时，那一轮手里的图表：当轮画的，加上当轮取回或改稿沿用的。 */
        fun chartsOf(id: Long): List<ChartSpec> = outputOf(id)?.let { chartsBefore(it.trace, HashSet()) }.orEmpty()

        private fun chartsBefore(t: ToolTrace, seen: MutableSet<Long>): List<ChartSpec> {
            if (!seen.add(t.id)) return emptyList()
            val earlier = traces.filter { it.turnId == t.turnId && it.startedAt <= t.startedAt && it.id != t.id }
            val drawn = earlier.filter { it.toolName == "render_chart" }.sortedBy { it.startedAt }
                .mapNotNull { tr -> ChartSpec.parse(tr.argumentsJson)?.also { chartArgs[it] = tr.argumentsJson } }
            val reused = (earlier.filter { it.toolName == "get_output_source" } + listOfNotNull(t.takeIf { it.toolName == "edit_output" }))
                .flatMap { tr ->
                    val from = runCatching { JSONObject(tr.argumentsJson).optLong("id", 0L) }.getOrDefault(0L)
                    byId[from]?.let { chartsBefore(it, seen) }.orEmpty()
                }
            return (drawn + reused).distinct()
        }

        /** 某张图表当时交给 render_chart 的参数原文。 */
        fun chartArgsOf(spec: ChartSpec): String? = chartArgs[spec]
    }

    companion object {
        /** 工具结果里落盘文件路径前的记号（数据层按它取路径）。 */
        const val PATH_MARK = "\u0001IMG:"
        private val PRODUCERS = setOf("generate_ppt", "export_word", "export_excel", "edit_output")
        private val TOOLS = PRODUCERS.toList() + listOf("render_chart", "get_output_source")

        private fun kindOf(path: String): Kind? = when (path.substringAfterLast('.', "").lowercase()) {
            "pptx" -> Kind.PPT
            "docx" -> Kind.WORD
            "xlsx" -> Kind.EXCEL
            else -> null
        }

        /** 毫秒时刻 → “2026-09-25 14:30”。 */
        fun minuteOf(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))
    }
}

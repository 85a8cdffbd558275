/*
 * Edits an existing output by exact text replacement in its stored source draft, then rebuilds it.
 * The arguments give an id and an edit list. The ledger snapshot supplies the draft, and
 * OutputEdit applies either every edit or none. The desk's Excel, PPT or Word production then runs
 * on the new text. Each failing step returns a message string to the model instead of throwing.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/**
 * 修改成品的工具执行器。
 *
 * 取回成品原稿 → OutputEdit 精确替换 → 用新原稿重做出成品。
 * 它不碰模型的原稿输出——模型只列差异，本方法写代码改字。
 */
class OutputEditExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON gives null args. A missing, zero or negative id also becomes null, so all
        // of these end in the same retry message.
        val args = try { JSONObject(argumentsJson) } catch (_: Throwable) { null }
        val id = args?.optLong("id", 0L)?.takeIf { it > 0L }
        val edits = OutputEdit.parseEdits(args)
        if (id == null || edits == null) {
            return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        }

        val ledger = desk.ledger
        val snap = ledger.snapshot()
        // 编号不在名单 → NotOutput；改稿链上某一步的记录已经不在 → Broken。
        val draft = when (val d = snap.draftOf(id)) {
            OutputLedger.DraftResult.NotOutput ->
                return "没有编号为 %d 的成品。请先用 find_output 查出编号。".format(id)
            is OutputLedger.DraftResult.Broken ->
                return "这份成品的原稿取不回来了：它是一步步改出来的，编号 %d 那一步的记录已经不在了。".format(d.brokenAt)
            is OutputLedger.DraftResult.Ok -> d.draft
        }

        // If one edit's original text matches zero places or several places, the whole batch is
        // rejected.
        val applied = OutputEdit.apply(draft.text, edits)
        val newText = when (applied) {
            is OutputEdit.Applied.NotFound ->
                return "第 %d 处要改的原文在原稿里没找到：「%s」。这次一处都没改。请先用 get_output_source 看准原稿，照原文一字不差地写。"
                    .format(applied.index, OutputEdit.quote(applied.original))
            is OutputEdit.Applied.Multiple ->
                return "第 %d 处要改的原文在原稿里出现了 %d 次：「%s」，分不清要改哪一处。这次一处都没改。请把原文多写几个字，让它只对得上一处。"
                    .format(applied.index, applied.count, OutputEdit.quote(applied.original))
            is OutputEdit.Applied.Ok -> applied.text
        }

        return when (draft.kind) {
            // 表格原稿是结构化数据：先校验仍能解析，再走 Excel 生产线。
            OutputLedger.Kind.EXCEL -> {
                if (!XlsxBuilder.parses(newText)) {
                    return "改完之后表格数据的格式坏了，这次没有生成。请用 get_output_source 看准原数据，换一种改法。"
                }
                desk.phaseBar.setPhase("export_excel")
                // A missing or unparsable title ends up as an empty string after orEmpty and trim.
                val title = try { JSONObject(newText).optString("title") }
                    catch (_: Throwable) { null }.orEmpty().trim()
                desk.produceExcel(newText, title)
            }
            // 文档/PPT：重做时复用该成品在账簿里记下的图表名单。
            OutputLedger.Kind.PPT, OutputLedger.Kind.WORD -> {
                // The rebuild starts from the chart list the ledger recorded for this id.
                val baseCharts = snap.chartsOf(id)
                val charts = desk.chartPool(baseCharts)
                val result = when (draft.kind) {
                    OutputLedger.Kind.PPT -> {
                        desk.phaseBar.setPhase("generate_ppt")
                        desk.producePpt(newText, draft.title, charts)
                    }
                    else -> {
                        desk.phaseBar.setPhase("export_word")
                        desk.produceWord(newText, draft.title, charts)
                    }
                }
                // The marker in the result signals that a new output was made. Inserting at index
                // 0 places its charts ahead of the charts gathered earlier this turn.
                if ("\u0001OUT:" in result) {
                    // 生成了新成品：把它的图表名单放到本轮累积名单【最前】。
                    desk.retrievedChartsThisTurn.add(0, baseCharts)
                }
                result
            }
        }
    }
}

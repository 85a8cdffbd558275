/*
 * Answers a tool call for a past output's full draft by number, reading every lookup from one
 * ledger snapshot. An unparsable number, an unknown output or a broken edit chain returns an
 * explanatory message. On success, the output's charts are queued on the desk for this turn, and
 * the reply appends each chart's original arguments after the draft.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry

/**
 * 取回某件过去成品的完整原稿，连同它当时用过的图表；图表放进
 * [ToolDesk.retrievedChartsThisTurn] 供这一轮使用。
 */
internal class RetrieveOutputExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val id = desk.outputIdOf(argumentsJson)
            ?: return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        // Later lookups all use this one snapshot, so the draft, output and charts come from the
        // same ledger state.
        val snapshot = desk.ledger.snapshot()
        return when (val result = snapshot.draftOf(id)) {
            OutputLedger.DraftResult.NotOutput -> "没有编号为 %d 的成品。请先用 find_output 查出编号。".format(id)
            is OutputLedger.DraftResult.Broken -> {
                "这份成品的原稿取不回来了：它是一步步改出来的，编号 %d 那一步的记录已经不在了。".format(result.brokenAt)
            }
            is OutputLedger.DraftResult.Ok -> {
                val output = snapshot.outputOf(id)!!
                val charts = snapshot.chartsOf(id)
                // Inserting at index 0 puts this retrieval ahead of chart lists retrieved earlier
                // in the turn.
                desk.retrievedChartsThisTurn.add(0, charts)
                val header = if (output.kind == OutputLedger.Kind.EXCEL) {
                    "编号 %d 那份成品（%s）当时的表格数据全文如下：".format(id, output.fileName)
                } else {
                    "编号 %d 那份成品（%s）当时的原稿全文如下：".format(id, output.fileName)
                }
                val chartSection = if (charts.isEmpty()) {
                    ""
                } else {
                    // 每张图附上它当时的生成参数。
                    buildString {
                        append("\n\n")
                        append(
                            "这份当时用了 %d 张图表，下面是每张当时的完整数据。它们已经放进这一轮，重新生成时照原来的名字引用，不用重画；"
                                .format(charts.size) +
                                "要改哪一张的数据，就照它当时的数据只改要改的那几个数，重画那一张，名字和图表类型不变。"
                        )
                        for (chart in charts) {
                            // A chart with no recorded arguments prints an empty value after its
                            // title.
                            append("\n「%s」当时的数据：%s".format(chart.title.trim(), snapshot.chartArgsOf(chart).orEmpty()))
                        }
                    }
                }
                header + "\n" + result.draft.text + chartSection
            }
        }
    }
}

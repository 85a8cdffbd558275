/*
 * Turns a reply with Chinese text, a heading, bold text, a bullet, a table and a chart into a PDF,
 * then reads the text back with PDFBox. Only content inside the result tags should reach the file,
 * and the file name should come from the heading.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.TestFonts
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class DesktopPdfExporterTest {
    @Test
    fun replyWithCjkTextTableAndChartBecomesAPdfWithThatText() {
        TestFonts.install()
        val reply = """
            先说结论：
            <结果>
            # 季度销售报告
            本季度销量**稳步上升**。
            - 二月达到高峰
            | 月份 | 销量 |
            |---|---|
            | 一月 | 12 |
            | 二月 | 30 |
            </结果>
        """.trimIndent()
        val chartJson = """{"type":"column","title":"月度销量","unit":"件","items":[{"label":"一月","value":12},{"label":"二月","value":30}]}"""
        // As AppGraph.exportReply joins them: the result block, the message's charts, the reply's name.
        val r = assertNotNull(ResultBlock.split(reply).result)
        val dir = Files.createTempDirectory("pdf").toFile()
        val pdf = assertNotNull(DesktopPdfExporter.export(dir, r, charts = listOfNotNull(ChartSpec.parse(chartJson)),
            fileName = ExportNames.forReply(r), images = emptyList()))
        assertTrue(pdf.name.startsWith("季度销售报告 "))
        Loader.loadPDF(pdf).use { doc ->
            val text = PDFTextStripper().getText(doc).replace(Regex("\\s"), "")
            listOf("季度销售报告", "本季度销量稳步上升", "二月达到高峰", "月份销量", "一月12", "月度销量")
                .forEach { assertTrue(it in text, "$it missing in: $text") }
        }
    }
}

/*
 * Builds a Word file from Markdown that holds headings, a bullet, a numbered item, a table, a
 * chart mark and a picture mark. The file is then opened as a zip and its parts are parsed with a
 * namespace-aware DOM. The assertions check paragraph styles, list text, the table contents and
 * where the named chart and the picture land. They also check that both figures get captions from
 * one counter and that the media files and relationships exist.
 */
package com.zaltetor.huibrain2.ui

import java.nio.file.Files
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

class DocxBuilderTest {
    @Test
    fun headingsListTableMarkedChartAndPictureLandInTheDocument() = runBlocking {
        val items = """[{"label":"一月","value":12},{"label":"二月","value":30}]"""
        // check() returns a sealed result, and assertIs on the Ok case both asserts success and
        // unwraps the spec.
        val other = assertIs<ChartSpec.Checked.Ok>(ChartSpec.check("""{"type":"pie","title":"渠道占比","items":$items}""")).spec
        val sales = assertIs<ChartSpec.Checked.Ok>(ChartSpec.check("""{"type":"column","title":"月度销量","items":$items}""")).spec
        val md = """
            # 季度报告
            ## 要点
            - 销量**上升**
            1. 下季度加大投放
            销量走势如下。[图表:月度销量]
            厂区如图。[内容图:城市（占位图）]
            | 月份 | 销量 |
            |---|---|
            | 一月 | 12 |
        """.trimIndent()
        val dir = Files.createTempDirectory("docx").toFile()
        // The pie chart comes first in the pool, so placing the column chart proves the mark picks
        // its chart by title and not by position.
        val file = assertNotNull(DocxBuilder.build(dir, md, "季度报告", listOf(other, sales), DesktopImagePort,
            pictures = mapOf("城市" to "../assets/ppt_photos/城市.png")))
        ZipFile(file).use { zip ->
            val parse = { name: String -> DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(zip.getInputStream(assertNotNull(zip.getEntry(name), name))) }
            // Parsing these parts only proves that each one exists and is well-formed XML.
            listOf("[Content_Types].xml", "_rels/.rels", "word/styles.xml", "word/_rels/document.xml.rels").forEach { parse(it) }
            val doc = parse("word/document.xml")
            // The "*" namespace matches paragraph elements whatever their prefix.
            val paras = doc.getElementsByTagNameNS("*", "p").let { ps -> (0 until ps.length).map { ps.item(it) as Element } }
            fun styleOf(text: String) = paras.first { it.textContent.contains(text) }
                .getElementsByTagNameNS("*", "pStyle").item(0)?.let { (it as Element).getAttributeNS(it.namespaceURI, "val") }
            assertEquals("Heading1", styleOf("季度报告"))
            assertEquals("Heading2", styleOf("要点"))
            assertEquals("List", styleOf("上升"))
            // The numbered item keeps its "1." directly before the text, with no space between
            // them.
            assertTrue(paras.any { it.textContent == "1.下季度加大投放" })
            assertTrue(doc.getElementsByTagNameNS("*", "tbl").item(0).textContent.contains("一月12"))
            // The mark is gone from the text, and the chart it names (not the first in the pool) follows.
            val lead = paras.indexOfFirst { it.textContent == "销量走势如下。" }
            // The drawing that follows carries the chart's title as its name.
            assertEquals("月度销量", (paras[lead + 1].getElementsByTagNameNS("*", "docPr").item(0) as Element).getAttribute("name"))
            // More than 1000 bytes shows that the chart was actually rendered to a PNG.
            assertTrue(zip.getEntry("word/media/chart1.png").size > 1000)
            // The picture follows its paragraph; chart and picture carry captions numbered in one run.
            assertEquals("图 1\u3000月度销量", paras[lead + 2].textContent)
            val pic = paras.indexOfFirst { it.textContent == "厂区如图。" }
            assertEquals(1, paras[pic + 1].getElementsByTagNameNS("*", "blip").length)
            assertEquals("图 2\u3000城市（占位图）", paras[pic + 2].textContent)
            // The picture's media file is numbered 2, after chart1, so charts and pictures share
            // one counter.
            assertTrue(zip.getEntry("word/media/image2.png").size > 100)
            assertTrue("media/image2.png" in zip.getInputStream(zip.getEntry("word/_rels/document.xml.rels")).reader().readText())
        }
    }
}

/*
 * Holds a sample deck in Markdown that exercises the cover, script, background, chart, icon,
 * key-number, table, team and closing marks. The first test builds a .pptx and checks that the
 * package is self-consistent: every part has a content type, every override names a real part and
 * every relationship target resolves. It also counts slides and reads each slide's text. The
 * second test feeds the same deck to PptLayoutReport and expects the long "产品亮点" card to be
 * flagged as overflowing. The third test checks that an image mark aimed at a page takes that
 * page's fill ratio.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.data.DesktopAssetSource
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

class PptBuilderTest {
    /**
     * The path is relative to the working directory the tests run in.
     */
    private val assets = DesktopAssetSource(File("../assets"))
    /**
     * Repeating the clause 14 times makes the first card of "产品亮点" too long to fit, which the
     * layout report test relies on.
     */
    private val longSupport = "这一项能力覆盖从提问、检索到整理成文的全过程，".repeat(14)
    private val deck = """
        # 小慧年度汇报
        【讲稿】各位好，今天汇报全年工作。
        [封面图:城市]
        [背景图:简约蓝]

        ## 市场概况
        - 用户规模稳步增长——全年新增用户超过预期，留存率保持高位
        - 渠道结构持续优化——线上渠道占比提升到六成
        - 6000万｜市场规模
        » 增长来自产品力
        【讲稿】这一节讲市场。

        ## 营收表现
        [图表:季度营收] [图表:转化漏斗]
        - 四季度营收创新高 [图标:增长]
        - 付费转化稳步提高 [图标:数据]
        » 营收与转化同步增长

        ## 关键数字
        - 120万｜新增用户
        - 35%｜同比增长
        - 98%｜客户满意度
        » 数字背后是每一位用户

        ## 产品亮点
        - 智能问答——$longSupport
        - 文档生成——一句话生成报告与演示文稿
        - 数据分析——表格与图表随手可得
        » 三大能力构成产品护城河

        ## 区域明细
        | 区域 | 营收 | 增速 |
        |---|---|---|
        | 华东 | 1200 | 18% |
        | 华南 | 900 | 12% |
        » 华东继续领跑

        ## 核心团队
        - 张三｜首席执行官｜十五年行业经验 [头像:男一]
        - 李四｜首席技术官｜负责产品与研发 [头像:女一]
        | 成员 | 司龄 |
        |---|---|
        | 张三 | 8年 |

        ## 下一步计划
        - 深耕重点城市
        - 推出新一代产品
        - 扩大海外试点
        » 明年，我们一起走得更远
    """.trimIndent()
    /**
     * The column chart should become a native chart, and the funnel should become a picture.
     */
    private val charts = listOf(
        ChartSpec(ChartSpec.Type.COLUMN, "季度营收", listOf(ChartSpec.Item("一季度", 120.0), ChartSpec.Item("二季度", 150.0),
            ChartSpec.Item("三季度", 170.0), ChartSpec.Item("四季度", 210.0)), unit = "万元"),
        ChartSpec(ChartSpec.Type.FUNNEL, "转化漏斗", listOf(ChartSpec.Item("访问", 1000.0), ChartSpec.Item("注册", 400.0),
            ChartSpec.Item("付费", 120.0))),
    )

    @Test
    fun deckBecomesPptxWhosePartsNameEachOther() = runBlocking {
        val dir = Files.createTempDirectory("ppt").toFile()
        val photo = File("../assets/ppt_photos/城市.png").absolutePath
        // Photos are passed as label-to-absolute-path pairs, and the label matches the cover mark.
        val file = PptBuilder.build(assets, DesktopImagePort, dir, deck, charts, listOf("城市" to photo),
            fileName = "年度汇报", version = 2)
        assertNotNull(file)
        // The file name is the given name followed by "_v" and the version number.
        assertEquals("年度汇报_v2.pptx", file.name)
        assertNull(PptBuilder.lastFailure)
        ZipFile(file).use { zip ->
            val names = zip.entries().toList().map { it.name }.toSet()
            val db = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            val xml = names.filter { it.endsWith(".xml") || it.endsWith(".rels") }
                .associateWith { db.parse(zip.getInputStream(zip.getEntry(it))) }
            val types = xml.getValue("[Content_Types].xml").documentElement
            fun tags(e: Element, tag: String) = e.getElementsByTagName(tag).let { l -> (0 until l.length).map { l.item(it) as Element } }
            val overrides = tags(types, "Override").map { it.getAttribute("PartName").removePrefix("/") }.toSet()
            val defaults = tags(types, "Default").map { it.getAttribute("Extension") }.toSet()
            // A part is covered either by an Override on its exact name or by a Default on its
            // extension.
            for (n in names) assertTrue(n in overrides || n.substringAfterLast('.') in defaults, "no content type for $n")
            for (o in overrides) assertTrue(o in names, "content type for a missing part $o")
            // Every relationship points at a part in the package.
            for ((n, doc) in xml) if (n.endsWith(".rels")) for (r in tags(doc.documentElement, "Relationship")) {
                // Works out the folder a .rels file speaks for. "ppt/slides/_rels/slide1.xml.rels"
                // becomes "ppt/slides", and the root "_rels/.rels" becomes "".
                val base = n.replace("_rels/", "").removeSuffix(".rels").substringBeforeLast('/', "")
                // Resolves the target against that folder. "../media/x.png" from "ppt/slides"
                // normalizes to "ppt/media/x.png", and the leading slash is then stripped.
                val target = File("/$base/${r.getAttribute("Target")}").normalize().path.removePrefix("/")
                assertTrue(target in names, "$n → $target")
            }
            val slides = names.filter { Regex("ppt/slides/slide\\d+\\.xml").matches(it) }
            // There must be one slide part for each slide id listed in the presentation.
            assertEquals(tags(xml.getValue("ppt/presentation.xml").documentElement, "p:sldId").size, slides.size)
            // Slides are sorted by the number in their name, so slide10 comes after slide9. Each
            // slide's runs are joined with spaces.
            val text = slides.sortedBy { it.filter(Char::isDigit).toInt() }.map { s -> tags(xml.getValue(s).documentElement, "a:t").joinToString(" ") { it.textContent } }
            assertTrue(text.first().contains("小慧年度汇报"))
            // The contents page must list sections down to the last one.
            assertTrue(text.any { it.contains("目 录") && it.contains("核心团队") })
            assertTrue(text.any { it.contains("华东") && it.contains("1200") })
            assertTrue(text.any { it.contains("120") && it.contains("新增用户") })
            assertTrue(text.any { it.contains("张三") && it.contains("首席技术官") })
            // A lone key number stays as a bullet, and a team section keeps its table.
            assertTrue(text.any { it.contains("6000万") && it.contains("市场规模") })
            assertTrue(text.any { it.contains("司龄") && it.contains("8年") })
            assertTrue(text.last().contains("谢 谢") && text.last().contains("明年，我们一起走得更远"))
            // The column chart is native with its workbook; the funnel is a picture on the same page.
            assertTrue("ppt/charts/chart" in names.joinToString())
            assertTrue(names.any { it.startsWith("ppt/embeddings/") && it.endsWith(".xlsx") })
            assertTrue(names.any { it.startsWith("ppt/media/chart") && it.endsWith(".png") })
            assertTrue(names.any { it.startsWith("ppt/media/avatar") } && "ppt/media/backdrop.png" in names)
            // Speaker notes for the cover (its script), the market section and the ending.
            assertTrue("ppt/notesSlides/notesSlide1.xml" in names && "ppt/notesMasters/notesMaster1.xml" in names)
        }
    }

    @Test
    fun layoutReportNamesThePagesAndFlagsTheOverflowingCard() {
        // Builds a text report of the deck's planned pages, which starts with a whole-deck header
        // line.
        val report = PptLayoutReport.build(deck, charts, charts.size)
        assertTrue(report.startsWith("━━ 全篇 "))
        assertTrue(Regex("【第 \\d+ 页】产品亮点").containsMatchIn(report), report)
        assertTrue(report.contains("判定溢出"), report)
        // verify() checks the deck against the assets and returns a message naming the offending
        // section and card.
        val verdict = PptLayoutReport.verify(deck, charts, assets, charts.size)
        assertNotNull(verdict)
        assertTrue(verdict.contains("「产品亮点」第 1 张卡") && verdict.contains("内容溢出"), verdict)
    }

    @Test
    fun fillMarkTakesTheRatioOfItsPage() {
        val md = "# 题\n## 甲\n- 只有一条要点\n» 一句\n"
        // Ratios are keyed by a string whose part before '｜' names a page. The single key comes
        // from the deck's one content section.
        val ratios = PptLayoutReport.fillRatios(md, emptyList())
        val key = ratios.keys.single()
        val page = key.substringBefore('｜')
        // The mark is aimed at that page by putting the page before the first '｜' in the mark's
        // text.
        val mark = PptPaginator.imageMarksOf("$md[内容图:$page｜甲｜一张示意图]\n", ratios).single()
        assertEquals(ratios.getValue(key), mark.ratio)
        // A ratio other than 1 shows that the value really came from the page.
        assertNotEquals(1f, mark.ratio)
    }
}

/*
 * Turns one paginated Slide into slide XML and its relationship list, drawing every shape at
 * absolute EMU positions from the shared layout constants. slideRels assigns ids in a fixed
 * sequence, and backdropRelIndex and the rel strings passed to slide must follow that same
 * sequence. stripUnfittable removes icon marks using the same rules the drawing branches apply
 * (iconShowsOn, dimIconShows). Canvas collects the shapes and hands out rising shape ids. slide
 * picks one drawing branch by Kind and finally overlays the punchline bar.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.ui.PptLayouts.BODY_TOP
import com.zaltetor.huibrain2.ui.PptLayouts.BODY_W
import com.zaltetor.huibrain2.ui.PptLayouts.Kind
import com.zaltetor.huibrain2.ui.PptLayouts.LEFT
import com.zaltetor.huibrain2.ui.PptLayouts.SLIDE_H
import com.zaltetor.huibrain2.ui.PptLayouts.SLIDE_W
import com.zaltetor.huibrain2.ui.PptPaginator.Bullet
import com.zaltetor.huibrain2.ui.PptPaginator.Slide
import com.zaltetor.huibrain2.ui.PptMeasure.CardGeom
import com.zaltetor.huibrain2.ui.PptTheme.CARD_GAP
import com.zaltetor.huibrain2.ui.PptTheme.CARD_PAD
import kotlin.math.max
import kotlin.math.min

/**
 * 每页幻灯片的 XML 与关系。几何一律取自 [PptMeasure]，所以分页、预排回执与出片量的是同一把尺。
 *
 * 关系编号：rId1 版式；rId2 起是本页的图表（多图表页）或单图位（没有图也留着）；
 * 其后依次是内容图、卡图、图标、头像、背景图，最后是备注页。
 */
object PptSlideWriter {

    private const val TAG = "PptSlideWriter"
    private const val DARK = "333333"
    private const val GREY = "666666"
    private const val WHITE = "FFFFFF"
    /** 卡片、组名旁的小图标边长。 */
    private const val ICON = 329184L
    /** 分组页组名条的高度。 */
    private const val DIM_HEAD_H = 457200L
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    // ── 几何：转交 PptMeasure ──
    fun bodyHeightOf(s: Slide): Long = PptMeasure.bodyHeightOf(s)
    /**
     * These wrappers forward to PptMeasure unchanged, so measuring through this object gives
     * identical numbers.
     */
    fun fillAreaOf(s: Slide): PptMeasure.Rect? = PptMeasure.fillAreaOf(s)
    fun cardGeometryOf(s: Slide): CardGeom? = PptMeasure.cardGeometryOf(s)
    fun tableHeightOf(s: Slide): Long? = PptMeasure.tableHeightOf(s)
    fun charsPerLine(innerW: Long, sz: Int): Int = PptMeasure.charsPerLine(innerW, sz)
    fun lineH(sz: Int, spacingPct: Int): Long = PptMeasure.lineH(sz, spacingPct)
    fun linesOf(text: String, perLine: Int): Int = PptMeasure.linesOf(text, perLine)

    /** 一张卡片的用量：标题 20 号、支撑 14 号，外加卡内间距（和图标、配图的位置）。 */
    data class CardMeasure(
        val overflow: Boolean, val usedRatio: Float, val blankRatio: Float,
        val charsPerLine: Int, val titleChars: Int, val titleLines: Int,
        val supportChars: Int, val supportLines: Int, val textH: Long,
    )

    /**
     * Text height is a sum of fixed parts. It adds title lines at 20 pt with 100% spacing and
     * support lines at 14 pt with 108% spacing, then the fixed text gaps. It adds one icon plus a
     * gap when an icon is named and counted, and one gap when a card image is present. The title
     * always counts at least one line, even when empty.
     */
    fun measureCard(b: Bullet, g: CardGeom, withIcon: Boolean = true, withImage: Boolean = true): CardMeasure {
        val per = charsPerLine(g.innerW, 2000)
        val titleLines = max(1, linesOf(b.text, per))
        val supportLines = linesOf(b.support, charsPerLine(g.innerW, 1400))
        val textH = lineH(2000, 100000) * titleLines + lineH(1400, 108000) * supportLines + PptTheme.CARD_TEXT_GAPS +
            (if (withIcon && b.iconName != null) ICON + CARD_GAP else 0L) +
            (if (withImage && b.cardImage != null) CARD_GAP else 0L)
        // usedRatio is text height over inner height. A card with no inner height counts as
        // infinitely full, so it overflows with zero blank.
        val used = if (g.innerH <= 0L) Float.MAX_VALUE else textH.toFloat() / g.innerH
        // A card counts as overflowing at 98% use or more. For example, textH 980 against innerH
        // 1000 gives 0.98 and overflow true.
        return CardMeasure(used >= 0.98f, used, max(0f, 1f - used), per, b.text.length, titleLines,
            b.support.length, supportLines, textH)
    }

    /** 分组页里一张卡：第几组、组里第几张、组名，以及按卡片量的几何和左上角。 */
    data class DimCard(val dimIndex: Int, val cardIndex: Int, val dimName: String, val asCard: CardGeom, val x: Long, val y: Long)

    /** 执行摘要页上方的数字条高度（有数字时）。 */
    private fun summaryTop(s: Slide): Long =
        if (s.kind == Kind.SUMMARY && s.numbers.isNotEmpty()) PptTheme.METRICS_CARD_H_WITH + CARD_GAP else 0L

    /** 分组页（要点页、执行摘要页）每组一列：组名条在上，组里每条一张卡竖排。 */
    fun dimCardGeometriesOf(s: Slide): List<DimCard> {
        // Only grouped BULLETS or SUMMARY slides without a table get group columns. Every other
        // slide gets an empty list, which also turns group-name icons off.
        if (s.dimensions.isEmpty() || (s.kind != Kind.BULLETS && s.kind != Kind.SUMMARY) || s.table != null) return emptyList()
        val n = s.dimensions.size
        // n columns share the body width with n − 1 gaps between them. EMU left over from integer
        // division stay unused at the right.
        val colW = (BODY_W - CARD_GAP * (n - 1)) / n
        // Cards start below the optional summary number row, the group-name bar and one gap. The
        // usable height shrinks by the same amounts.
        val top = BODY_TOP + summaryTop(s) + DIM_HEAD_H + CARD_GAP
        val h = bodyHeightOf(s) - summaryTop(s) - DIM_HEAD_H - CARD_GAP
        return s.dimensions.flatMapIndexed { di, d ->
            val k = d.bullets.size.coerceAtLeast(1)
            // Each column splits its own height among its own bullets, so a column with fewer
            // bullets gets taller cards. An empty group divides as one card but produces no cards.
            val cardH = (h - CARD_GAP * (k - 1)) / k
            d.bullets.indices.map { ci ->
                DimCard(di, ci, d.name, CardGeom(k, colW, cardH, colW - CARD_PAD * 2, cardH - CARD_PAD * 2),
                    LEFT + (colW + CARD_GAP) * di, top + (cardH + CARD_GAP) * ci)
            }
        }
    }

    /**
     * Pairs a bullet with its card geometry and top-left corner. summaryCardsOf passes on only the
     * bullet and the geometry.
     */
    private class Cell(val b: Bullet, val g: CardGeom, val x: Long, val y: Long)

    /** 执行摘要页（未分组时）的要点卡：至多 4 张一排，多了排两行。 */
    private fun summaryCells(s: Slide): List<Cell> {
        /**
         * Applies only to ungrouped SUMMARY slides that have bullets.
         */
        if (s.kind != Kind.SUMMARY || s.dimensions.isNotEmpty() || s.bullets.isEmpty()) return emptyList()
        val n = s.bullets.size
        /**
         * Up to four cards share one row; above four, the count is split over two rows. For
         * example, 5 bullets give 3 columns and 2 rows, and 7 give 4 columns and 2 rows.
         */
        val cols = if (n <= 4) n else (n + 1) / 2
        val rows = (n + cols - 1) / cols
        val cardW = (BODY_W - CARD_GAP * (cols - 1)) / cols
        val cardH = (bodyHeightOf(s) - summaryTop(s) - CARD_GAP * (rows - 1)) / rows
        val g = CardGeom(n, cardW, cardH, cardW - CARD_PAD * 2, cardH - CARD_PAD * 2)
        /**
         * Card i goes to column i % cols and row i / cols. With 5 cards, the second row holds
         * cards 3 and 4 starting from the left.
         */
        return s.bullets.mapIndexed { i, b ->
            Cell(b, g, LEFT + (cardW + CARD_GAP) * (i % cols), BODY_TOP + summaryTop(s) + (cardH + CARD_GAP) * (i / cols))
        }
    }

    fun summaryCardsOf(s: Slide): List<Pair<Bullet, CardGeom>> = summaryCells(s).map { it.b to it.g }

    /** 这条要点的图标画得出来吗：并排卡片、未分组的执行摘要卡、多图表页配图的那几条。 */
    fun iconShowsOn(s: Slide, b: Bullet): Boolean = when {
        // Group slides draw no per-bullet icons. Multi-chart slides draw icons only for the
        // bullets paired with a chart, and ungrouped summaries draw them for all bullets. Other
        // slides draw icons only when a side-by-side card geometry exists.
        s.dimensions.isNotEmpty() -> false
        s.kind == Kind.MULTI_CHART -> b in s.bullets.take(s.charts.size)
        s.kind == Kind.SUMMARY -> b in s.bullets
        else -> cardGeometryOf(s) != null && b in s.bullets
    }

    /** 组名上的图标画得出来吗：分组的要点页与执行摘要页。 */
    fun dimIconShows(s: Slide): Boolean = dimCardGeometriesOf(s).isNotEmpty()

    /**
     * dropped counts every icon mark removed, both from bullets and from group names.
     */
    data class Stripped(val slides: List<Slide>, val dropped: Int)

    /** 去掉画不出来的图标记号，免得为它们取图（一枚取不到会让整页的图标都不配）。 */
    fun stripUnfittable(slides: List<Slide>): Stripped {
        // The counter is changed inside the mapping lambdas, so it totals the removals across all
        // slides.
        var dropped = 0
        val out = slides.map { s ->
            fun Bullet.keep(): Bullet = if (iconName != null && !iconShowsOn(s, this)) { dropped++; copy(iconName = null) } else this
            // Group-name icons survive when the slide draws group columns. Otherwise each group
            // icon present is cleared and counted.
            val dims = dimIconShows(s)
            s.copy(bullets = s.bullets.map { it.keep() }, dimensions = s.dimensions.map { d ->
                d.copy(bullets = d.bullets.map { it.keep() },
                    iconName = if (dims || d.iconName == null) d.iconName else { dropped++; null })
            })
        }
        if (dropped > 0) FileLogger.w(TAG, "有 $dropped 个图标记号落在画不出图标的位置，已略去")
        return Stripped(out, dropped)
    }

    /**
     * Mirrors the id sequence of slideRels. rId1 is the layout, followed by max(charts, 1) ids for
     * charts or the single media slot, then the fill slot, cards, icons and avatars. Example: no
     * charts, a fill, 3 cards and 2 icons give 2 + 1 + 1 + 3 + 2 = 9, the same id that slideRels
     * gives bg.
     */
    fun backdropRelIndex(cards: Int, icons: Int, avatars: Int, charts: Int, fillSlot: Int): Int =
        2 + max(charts, 1) + fillSlot + cards + icons + avatars

    fun slideRels(kind: Kind, media: String?, charts: List<String>, fill: String?, cards: List<String>, icons: List<String>,
                  avatars: List<String>, bg: String?, notesNo: Int?): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""")
        append("""<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""")
        fun rel(id: Int, type: String, target: String) = append("""<Relationship Id="rId$id" Type="$REL/$type" Target="$target"/>""")
        // Names ending in .xml are linked as charts under ../charts. Any other name is linked as
        // an image under ../media.
        fun part(id: Int, name: String) = if (name.endsWith(".xml")) rel(id, "chart", "../charts/$name") else rel(id, "image", "../media/$name")
        rel(1, "slideLayout", "../slideLayouts/slideLayout${kind.layoutIndex}.xml")
        var next = 2
        // With charts, the charts take rId2 onward. Without charts, rId2 is kept for the single
        // media slot even when media is null, so the fill then always starts at rId3.
        if (charts.isNotEmpty()) charts.forEach { part(next++, it) }
        else { media?.let { part(2, it) }; next = 3 }
        fill?.let { part(next++, it) }
        (cards + icons + avatars).forEach { part(next++, it) }
        bg?.let { part(next++, it) }
        // The notes relation takes the next free id and is always written last.
        notesNo?.let { rel(next, "notesSlide", "../notesSlides/notesSlide$it.xml") }
        append("</Relationships>")
    }

    // ── 画笔 ──
    private fun esc(s: String) = OoxmlPackage.esc(s)

    /**
     * Run size is in hundredths of a point. The text is escaped, and both font slots refer to the
     * theme's minor font.
     */
    private fun run(t: String, sz: Int, color: String, bold: Boolean = false) =
        """<a:r><a:rPr lang="zh-CN" sz="$sz" b="${if (bold) 1 else 0}" dirty="0"><a:solidFill><a:srgbClr val="$color"/></a:solidFill>""" +
            """<a:latin typeface="+mn-lt"/><a:ea typeface="+mn-ea"/></a:rPr><a:t>${esc(t)}</a:t></a:r>"""

    /**
     * With a bullet colour, the paragraph gets a hanging indent (indent = −marL), so wrapped lines
     * align with the text after the bullet. Without one, bullets are switched off explicitly with
     * buNone.
     */
    private fun para(runs: String, algn: String = "l", lnPct: Int = 100000, spcBef: Int = 0, marL: Long = 0L, bullet: String? = null) =
        """<a:p><a:pPr marL="$marL" indent="${if (bullet != null) -marL else 0}" algn="$algn"><a:lnSpc><a:spcPct val="$lnPct"/></a:lnSpc>""" +
            """<a:spcBef><a:spcPts val="$spcBef"/></a:spcBef>""" +
            (if (bullet != null) """<a:buClr><a:srgbClr val="$bullet"/></a:buClr><a:buFont typeface="Arial"/><a:buChar char="•"/>""" else "<a:buNone/>") +
            "</a:pPr>$runs</a:p>"

    /** 要点列表，行距与段前空和 [PptMeasure.bulletsHeight] 一致。 */
    private fun bulletParas(bullets: List<Bullet>, sz: Int, supSz: Int, accent: String, gapPts: Int = 900, subSz: Int = 2600): String =
        bullets.joinToString("") { b ->
            (if (b.sub) para(run(b.text, subSz, accent, true), lnPct = 118000, spcBef = 1800)
            else para(run(b.text, sz, DARK), lnPct = 118000, spcBef = gapPts, marL = PptTheme.BULLET_INDENT, bullet = accent)) +
                (if (b.support.isBlank()) "" else
                    para(run(b.support, supSz, GREY), lnPct = 108000, spcBef = 300, marL = PptTheme.BULLET_INDENT))
        }

    /** 卡片文字：标题 20 号粗体，支撑 14 号，间距同 [measureCard]。 */
    private fun cardParas(b: Bullet, color: String = DARK, algn: String = "l") =
        para(run(b.text, 2000, color, true), algn) +
            (if (b.support.isBlank()) "" else para(run(b.support, 1400, GREY), algn, 108000, (PptTheme.CARD_TEXT_GAPS / 127).toInt()))

    /**
     * Negative sizes are clamped to zero, so no negative extent is ever written.
     */
    private fun xfrm(x: Long, y: Long, cx: Long, cy: Long) =
        """<a:xfrm><a:off x="$x" y="$y"/><a:ext cx="${max(cx, 0L)}" cy="${max(cy, 0L)}"/></a:xfrm>"""

    /**
     * own holds the rel ids of generated images; pic checks it to choose the picture's description
     * text.
     */
    private class Canvas(val own: Set<String>) {
        val sb = StringBuilder()
        /**
         * Shape ids start at 2 because the group shape of the empty tree has id 1. Every shape,
         * picture, chart and table takes the next id.
         */
        var id = 2

        fun shape(x: Long, y: Long, cx: Long, cy: Long, fill: String?, line: String? = null, geom: String = "rect",
                  body: String? = null, anchor: String = "t", custom: String? = null) {
            val n = id++
            sb.append("""<p:sp><p:nvSpPr><p:cNvPr id="$n" name="${if (body != null) "Text" else "Shape"} $n"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr>""")
            // 圆角统一约 0.1 英寸，不随卡片大小变圆
            val adj = if (geom == "roundRect") """<a:gd name="adj" fmla="val ${min(16667L, 91440L * 100000 / max(1L, min(cx, cy)))}"/>""" else ""
            // Custom geometry, when given, replaces the preset, and adj is then unused. The corner
            // adjust is 91440 EMU as a fraction of the shorter side in 1/100000 units, capped at
            // 16667. A 914400-EMU shorter side gives 10000.
            sb.append(xfrm(x, y, cx, cy)).append(custom ?: """<a:prstGeom prst="$geom"><a:avLst>$adj</a:avLst></a:prstGeom>""")
            // A null fill or line writes an explicit noFill element rather than leaving the
            // property out.
            sb.append(if (fill != null) """<a:solidFill><a:srgbClr val="$fill"/></a:solidFill>""" else "<a:noFill/>")
            sb.append(if (line != null) """<a:ln w="12700"><a:solidFill><a:srgbClr val="$line"/></a:solidFill></a:ln>""" else "<a:ln><a:noFill/></a:ln>")
            sb.append("</p:spPr>")
            // Text boxes use fixed insets and noAutofit, so text that does not fit is not shrunk.
            if (body != null) sb.append("""<p:txBody><a:bodyPr wrap="square" lIns="91440" tIns="45720" rIns="91440" bIns="45720" anchor="$anchor" rtlCol="0">""")
                .append("<a:noAutofit/></a:bodyPr><a:lstStyle/>").append(body).append("</p:txBody>")
            sb.append("</p:sp>")
        }

        fun text(x: Long, y: Long, cx: Long, cy: Long, body: String, anchor: String = "t", fill: String? = null, line: String? = null, geom: String = "rect") =
            shape(x, y, cx, cy, fill, line, geom, body, anchor)

        /** 图片：cover=true 时裁边铺满框，否则按比例放进框里居中。 */
        fun pic(rel: String, x: Long, y: Long, cx: Long, cy: Long, ratio: Float?, cover: Boolean, geom: String = "rect") {
            var (px, py, pw, ph) = listOf(x, y, cx, cy)
            var crop = ""
            // A zero-height frame gets a box ratio of 1. A missing or non-positive ratio leaves
            // the frame unchanged, and the image is stretched to fill it.
            val box = if (cy > 0) cx.toFloat() / cy else 1f
            // ratio is image width over height, and box is the frame's ratio. With cover, the
            // frame is kept and the source is cropped evenly on two sides: ratio 2 in a square
            // frame crops 25000 (25%) from left and right. Without cover, the frame shrinks on one
            // axis and is centred: ratio 2 in a 1000 × 1000 frame becomes 1000 × 500 at y + 250.
            if (ratio != null && ratio > 0f && cx > 0 && cy > 0) {
                if (cover) {
                    if (ratio > box) { val c = ((1f - box / ratio) / 2 * 100000).toInt(); crop = """<a:srcRect l="$c" r="$c"/>""" }
                    else if (ratio < box) { val c = ((1f - ratio / box) / 2 * 100000).toInt(); crop = """<a:srcRect t="$c" b="$c"/>""" }
                } else if (ratio > box) { ph = (cx / ratio).toLong(); py = y + (cy - ph) / 2 }
                else { pw = (cy * ratio).toLong(); px = x + (cx - pw) / 2 }
            }
            val n = id++
            val descr = if (rel in own) "小慧生成的图" else "图片"
            sb.append("""<p:pic><p:nvPicPr><p:cNvPr id="$n" name="Picture $n" descr="$descr"/><p:cNvPicPr><a:picLocks noChangeAspect="1"/></p:cNvPicPr><p:nvPr/></p:nvPicPr>""")
            sb.append("""<p:blipFill><a:blip r:embed="$rel"/>$crop<a:stretch><a:fillRect/></a:stretch></p:blipFill>""")
            sb.append("<p:spPr>").append(xfrm(px, py, pw, ph)).append("""<a:prstGeom prst="$geom"><a:avLst/></a:prstGeom></p:spPr></p:pic>""")
        }

        fun chart(rel: String, x: Long, y: Long, cx: Long, cy: Long) {
            val n = id++
            sb.append("""<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id="$n" name="Chart $n"/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>""")
            // A graphic frame takes a p:xfrm, so the a:xfrm wrapper from xfrm() is stripped and
            // its inner offset and extent are reused.
            sb.append("<p:xfrm>").append(xfrm(x, y, cx, cy).removePrefix("<a:xfrm>").removeSuffix("</a:xfrm>")).append("</p:xfrm>")
            sb.append("""<a:graphic><a:graphicData uri="http://schemas.openxmlformats.org/drawingml/2006/chart">""")
            sb.append("""<c:chart xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart" r:id="$rel"/></a:graphicData></a:graphic></p:graphicFrame>""")
        }

        /**
         * Table size is the sum of the column widths and of the row heights. The header is row 0,
         * followed by the data rows. A row with no given height falls back to the standard row
         * height.
         */
        fun table(t: MarkdownTableParser.Block.Table, colW: List<Long>, rowH: List<Long>, x: Long, y: Long, p: PptPalette) {
            val n = id++
            sb.append("""<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id="$n" name="Table $n"/><p:cNvGraphicFramePr><a:graphicFrameLocks noGrp="1"/></p:cNvGraphicFramePr><p:nvPr/></p:nvGraphicFramePr>""")
            sb.append("<p:xfrm>").append(xfrm(x, y, colW.sum(), rowH.sum()).removePrefix("<a:xfrm>").removeSuffix("</a:xfrm>")).append("</p:xfrm>")
            sb.append("""<a:graphic><a:graphicData uri="http://schemas.openxmlformats.org/drawingml/2006/table"><a:tbl><a:tblPr firstRow="1" bandRow="1"/><a:tblGrid>""")
            colW.forEach { sb.append("""<a:gridCol w="$it"/>""") }
            sb.append("</a:tblGrid>")
            (listOf(t.header) + t.rows).forEachIndexed { ri, cells ->
                sb.append("""<a:tr h="${rowH.getOrElse(ri) { PptMeasure.tableRowH() }}">""")
                // Row 0 takes the header fill. Rows are counted including the header, so even data
                // rows are zebra and odd ones white, which makes the first data row white.
                val bg = if (ri == 0) p.tableHead else if (ri % 2 == 0) p.zebra else WHITE
                // Cells follow colW: a short row is padded with empty cells, and cells beyond the
                // column count are not drawn.
                for (c in colW.indices) {
                    sb.append("<a:tc><a:txBody><a:bodyPr/><a:lstStyle/>")
                        .append(para(run(cells.getOrElse(c) { "" }, 1700, if (ri == 0) p.accent else DARK, ri == 0)))
                    sb.append("""</a:txBody><a:tcPr marL="91440" marR="91440" marT="45720" marB="45720" anchor="ctr">""")
                    sb.append("""<a:lnB w="9525"><a:solidFill><a:srgbClr val="${p.line}"/></a:solidFill></a:lnB>""")
                    sb.append("""<a:solidFill><a:srgbClr val="$bg"/></a:solidFill></a:tcPr></a:tc>""")
                }
                sb.append("</a:tr>")
            }
            sb.append("</a:tbl></a:graphicData></a:graphic></p:graphicFrame>")
        }
    }

    /** 四点围成的梯形（金字塔的一层）。 */
    private fun trapezoid(cx: Long, cy: Long, inset: Long) =
        """<a:custGeom><a:avLst/><a:gdLst/><a:ahLst/><a:cxnLst/><a:rect l="0" t="0" r="r" b="b"/><a:pathLst><a:path w="$cx" h="$cy">""" +
            """<a:moveTo><a:pt x="$inset" y="0"/></a:moveTo><a:lnTo><a:pt x="${cx - inset}" y="0"/></a:lnTo>""" +
            """<a:lnTo><a:pt x="$cx" y="$cy"/></a:lnTo><a:lnTo><a:pt x="0" y="$cy"/></a:lnTo><a:close/></a:path></a:pathLst></a:custGeom>"""

    /**
     * The rel arguments are the ids that slideRels' numbering produces. cardRels maps a bullet
     * index to an image rel and its aspect ratio, and iconRels and avatarRels map names to rels. A
     * missing rel skips that picture instead of failing.
     */
    fun slide(
        s: Slide, no: Int,
        mediaRel: String? = null, mediaRatio: Float? = null,
        cardRels: Map<Int, Pair<String, Float>> = emptyMap(),
        iconRels: Map<String, String> = emptyMap(), avatarRels: Map<String, String> = emptyMap(),
        chartRels: List<String> = emptyList(), fillRel: String? = null, bgRel: String? = null,
        palette: PptPalette,
        nativeChartRels: Set<String> = emptySet(), chartRatios: List<Float?> = emptyList(),
        ownRels: Set<String> = emptySet(),
    ): String {
        val c = Canvas(ownRels)
        val acc = palette.accent
        val bodyH = bodyHeightOf(s)
        // The background is drawn first, so every later shape sits above it.
        if (bgRel != null) c.pic(bgRel, 0, 0, SLIDE_W, SLIDE_H, null, false)

        fun title() {
            c.text(LEFT, PptLayouts.TITLE_TOP, BODY_W, PptLayouts.TITLE_H, para(run(s.title, 2800, acc, true)), "b")
            // A short accent bar sits just below the title box.
            c.shape(LEFT, PptLayouts.TITLE_TOP + PptLayouts.TITLE_H + 45720, 640080, 54864, acc)
        }
        // Rels listed in nativeChartRels become chart frames. Any other media is drawn as a
        // picture fitted inside the box.
        fun media(rel: String, x: Long, y: Long, cx: Long, cy: Long, ratio: Float?) =
            if (rel in nativeChartRels) c.chart(rel, x, y, cx, cy) else c.pic(rel, x, y, cx, cy, ratio, false)
        fun icon(name: String?, x: Long, y: Long, size: Long = ICON) {
            // A null name, or a name with no rel, draws nothing.
            iconRels[name ?: return]?.let { c.pic(it, x, y, size, size, null, false) }
        }
        fun card(b: Bullet, g: CardGeom, x: Long, y: Long, fill: String, line: String?, img: Pair<String, Float>? = null, imgH: Long = 0L) {
            c.shape(x, y, g.cardW, g.cardH, fill, line, "roundRect")
            var top = y + CARD_PAD
            // The icon takes space only when its rel exists, so the text moves up when an icon
            // could not be loaded.
            if (b.iconName != null && iconRels[b.iconName] != null) { icon(b.iconName, x + CARD_PAD, top); top += ICON + CARD_GAP }
            // Text height runs to the inner bottom of the card, minus the image height and a gap
            // when an image follows.
            c.text(x + CARD_PAD, top, g.innerW, y + g.cardH - CARD_PAD - top - (if (img != null) imgH + CARD_GAP else 0L), cardParas(b))
            if (img != null) c.pic(img.first, x + CARD_PAD, y + g.cardH - CARD_PAD - imgH, g.innerW, imgH, img.second, true)
        }
        fun cardRow(bullets: List<Bullet>, g: CardGeom, at: (Int) -> Pair<Long, Long>) {
            // 短板定律：全页卡图高取留白最少的那张
            val imgH = if (cardRels.size == bullets.size && bullets.isNotEmpty())
                // Cards get images only when there is one rel per bullet. The shared image height
                // is the smallest inner height left over across the cards, so all images match.
                // For example, leftovers of 600000 and 400000 EMU give 400000 for every card.
                bullets.minOf { g.innerH - measureCard(it, g).textH - CARD_GAP } else 0L
            bullets.forEachIndexed { i, b ->
                val (x, y) = at(i)
                // An image is drawn only if that height is at least a fifth of the inner height.
                // Card fills alternate between soft and white by index.
                card(b, g, x, y, if (i % 2 == 0) palette.soft else WHITE, palette.line, cardRels[i].takeIf { imgH >= g.innerH / 5 }, imgH)
            }
        }

        when (s.kind) {
            // With a cover image, the image fills the right half cropped to cover, and the title
            // column narrows to the left half.
            Kind.COVER -> {
                val half = SLIDE_W / 2
                if (mediaRel != null) c.pic(mediaRel, half, 0, SLIDE_W - half, SLIDE_H, mediaRatio, true)
                c.shape(0, 0, 228600, SLIDE_H, acc)
                // The text width leaves out the page margins and the 228600-EMU side bar.
                val w = (if (mediaRel != null) half else SLIDE_W) - LEFT * 2 - 228600
                c.text(LEFT + 228600, SLIDE_H * 30 / 100, w, 1645920, para(run(s.title, 4000, acc, true)), "b")
                c.shape(LEFT + 320040, SLIDE_H * 30 / 100 + 1737360, 914400, 54864, acc)
                c.text(LEFT + 228600, SLIDE_H * 30 / 100 + 1874520, w, 548640, para(run(s.subTitle, 1800, GREY)))
            }
            Kind.SECTION -> {
                c.shape(0, 0, SLIDE_W, SLIDE_H, acc)
                c.text(LEFT, SLIDE_H / 3, BODY_W, 1371600, para(run(s.title, 4000, WHITE, true), "ctr"), "ctr")
                if (s.subTitle.isNotBlank()) c.text(LEFT, SLIDE_H / 3 + 1371600, BODY_W, 640080, para(run(s.subTitle, 2000, WHITE), "ctr"))
            }
            Kind.ENDING -> {
                c.shape(0, 0, SLIDE_W, 228600, acc)
                c.shape(0, SLIDE_H - 228600, SLIDE_W, 228600, acc)
                c.text(LEFT, SLIDE_H * 22 / 100, BODY_W, 1371600, para(run(s.title, 5400, acc, true), "ctr"), "ctr")
                if (s.subTitle.isNotBlank()) c.text(LEFT, SLIDE_H * 22 / 100 + 1463040, BODY_W, 914400, para(run(s.subTitle, 2000, DARK), "ctr"))
                // Only ending icons that have a rel are drawn, and the row is centred on the page.
                // With three icons, x starts at (12192000 − 3 × 548640 − 2 × 640080) / 2 =
                // 4632960.
                val icons = PptIcons.ENDING_ICONS.filter { it in iconRels }
                val size = 548640L
                val gap = 640080L
                var x = (SLIDE_W - icons.size * size - (icons.size - 1).coerceAtLeast(0) * gap) / 2
                for (n in icons) { icon(n, x, SLIDE_H * 70 / 100, size); x += size + gap }
            }
            Kind.AGENDA, Kind.AGENDA_TWO_COL, Kind.AGENDA_TIGHT -> {
                title()
                val twoCol = s.kind != Kind.AGENDA
                // A single-column agenda puts every item in column 0. Two-column agendas split at
                // agendaMid when it is positive, otherwise at the rounded-up half, e.g. 7 items
                // give 4 on the left and 3 on the right.
                val mid = if (!twoCol) s.bullets.size else s.agendaMid.takeIf { it > 0 } ?: ((s.bullets.size + 1) / 2)
                // Row height is fixed by the paginator's rows per column, not by the item count,
                // so a short agenda stays aligned to the top.
                val rowH = PptLayouts.BODY_H / PptPaginator.AGENDA_ROWS_PER_COL
                val colW = if (twoCol) (BODY_W - PptTheme.COLUMN_GAP) / 2 else BODY_W
                s.bullets.forEachIndexed { i, b ->
                    val col = if (i < mid) 0 else 1
                    val x = LEFT + col * (colW + PptTheme.COLUMN_GAP)
                    val y = BODY_TOP + rowH * (if (col == 0) i else i - mid)
                    val sep = b.text.indexOf(PptPaginator.AGENDA_NO_GAP)
                    val noBox = 640080L
                    // An item whose text contains the number separator after index 0 gets a
                    // numbered box, zero-padded to two characters. Its title text starts three
                    // characters past the separator's index. Sub items and plain text are drawn
                    // without a number.
                    if (!b.sub && sep > 0) {
                        c.text(x, y, noBox, rowH, para(run(b.text.substring(0, sep).padStart(2, '0'), 2400, acc, true)), "ctr")
                        c.text(x + noBox, y, colW - noBox, rowH, para(run(b.text.substring(sep + 3), 2000, DARK)), "ctr")
                        c.shape(x + noBox, y + rowH - 9525, colW - noBox, 9525, palette.line)
                    } else c.text(x + noBox, y, colW - noBox, rowH, para(run(b.text.trim(), 2000, DARK)), "ctr")
                }
            }
            Kind.BULLETS, Kind.SUMMARY -> {
                title()
                val t = s.table
                val dims = dimCardGeometriesOf(s)
                val cg = cardGeometryOf(s)
                // Summary numbers form a row at the body top, and summaryTop reserves the same
                // height in the card geometries below it.
                if (s.kind == Kind.SUMMARY && s.numbers.isNotEmpty()) numberRow(c, s, palette, BODY_TOP, PptTheme.METRICS_CARD_H_WITH)
                // Branch order sets priority: a table wins over groups, groups over summary cards,
                // summary cards over side-by-side cards, and plain bullet text is the fallback.
                when {
                    t != null -> {
                        val colW = PptMeasure.tableColWidthsOf(s)
                        c.table(t, colW, PptMeasure.tableRowHeights(t, colW), LEFT, BODY_TOP, palette)
                        val area = fillAreaOf(s)
                        // The media fills the area left below the table, cropped to cover.
                        if (mediaRel != null && area != null) c.pic(mediaRel, area.x, area.y, area.cx, area.cy, mediaRatio, true)
                    }
                    dims.isNotEmpty() -> s.dimensions.forEachIndexed { di, d ->
                        val first = dims.first { it.dimIndex == di }
                        // The group bar sits one gap above the group's first card.
                        val headY = first.y - CARD_GAP - DIM_HEAD_H
                        // 组名条用浅色底、组色字，按配色上色的图标在上面看得见
                        val color = if (d.shape < 0) GREY else palette.themeAccents[d.shape % palette.themeAccents.size]
                        // The bar uses the group colour blended far toward white, with a thin
                        // stripe of the full colour on its left edge. A negative shape index uses
                        // grey instead of an accent.
                        c.shape(first.x, headY, first.asCard.cardW, DIM_HEAD_H, PptPalette.mix(color, WHITE, 0.85), null, "roundRect")
                        c.shape(first.x, headY, 54864, DIM_HEAD_H, color)
                        var tx = first.x + CARD_PAD
                        if (d.iconName != null && iconRels[d.iconName] != null) {
                            icon(d.iconName, tx, headY + (DIM_HEAD_H - ICON) / 2); tx += ICON + CARD_GAP
                        }
                        c.text(tx, headY, first.x + first.asCard.cardW - tx, DIM_HEAD_H,
                            para(run(d.name, 1800, color, true)), "ctr")
                        for (dc in dims.filter { it.dimIndex == di }) {
                            val b = d.bullets[dc.cardIndex]
                            // Card fills cycle through cardFills starting one past the card index,
                            // so the first card takes index 1 (wrapping when the list is shorter).
                            c.shape(dc.x, dc.y, dc.asCard.cardW, dc.asCard.cardH, palette.cardFills[(dc.cardIndex + 1) % palette.cardFills.size], palette.line, "roundRect")
                            c.text(dc.x + CARD_PAD, dc.y + CARD_PAD, dc.asCard.innerW, dc.asCard.innerH, cardParas(b))
                        }
                    }
                    s.kind == Kind.SUMMARY -> {
                        val cells = summaryCells(s)
                        // All summary cells share one geometry, so the first cell's geometry
                        // serves the whole set.
                        if (cells.isNotEmpty()) cardRow(cells.map { it.b }, cells.first().g) { cells[it].x to cells[it].y }
                    }
                    // Side-by-side cards run in a single row along the body top.
                    cg != null -> cardRow(s.bullets, cg) { LEFT + (cg.cardW + CARD_GAP) * it to BODY_TOP }
                    else -> {
                        // Plain bullets narrow only when there is media and its fill area starts
                        // right of the margin. The text then stops one column gap short of the
                        // picture.
                        val area = fillAreaOf(s)?.takeIf { mediaRel != null }
                        val w = if (area != null && area.x > LEFT) area.x - PptTheme.COLUMN_GAP - LEFT else BODY_W
                        c.text(LEFT, BODY_TOP, w, bodyH, bulletParas(s.bullets, s.fontSize, PptMeasure.supportSizeFor(s.fontSize, 2000), acc))
                        if (area != null) c.pic(mediaRel!!, area.x, area.y, area.cx, area.cy, mediaRatio, true)
                    }
                }
            }
            Kind.TWO_COL -> {
                title()
                // The extra bullet goes to the left column: 5 bullets give 3 on the left and 2 on
                // the right.
                val half = (s.bullets.size + 1) / 2
                val w = (BODY_W - PptTheme.COLUMN_GAP) / 2
                val sup = PptMeasure.supportSizeFor(s.fontSize, 1800)
                c.text(LEFT, BODY_TOP, w, bodyH, bulletParas(s.bullets.take(half), s.fontSize, sup, acc))
                c.text(LEFT + w + PptTheme.COLUMN_GAP, BODY_TOP, w, bodyH, bulletParas(s.bullets.drop(half), s.fontSize, sup, acc))
            }
            Kind.TEXT_PIC -> {
                title()
                // Text takes 46% of the body width, and the media fills the rest after a column
                // gap. An optional fill image goes into the measured fill area.
                val textW = (BODY_W * 0.46).toLong()
                c.text(LEFT, BODY_TOP, textW, bodyH, bulletParas(s.bullets, 1800, 1600, acc))
                val x = LEFT + textW + PptTheme.COLUMN_GAP
                if (mediaRel != null) media(mediaRel, x, BODY_TOP, LEFT + BODY_W - x, bodyH, mediaRatio)
                val area = fillAreaOf(s)
                if (fillRel != null && area != null) c.pic(fillRel, area.x, area.y, area.cx, area.cy, null, false)
            }
            Kind.PICTURE -> {
                title()
                if (mediaRel != null) media(mediaRel, LEFT, BODY_TOP, BODY_W, bodyH, mediaRatio)
            }
            Kind.MULTI_CHART -> {
                title()
                // Cells are sized for the number of chart rels, and only that many bullets are
                // used as captions.
                val n = chartRels.size
                val cellW = PptMeasure.multiChartCellW(n)
                val bs = s.bullets.take(n)
                // With two charts, the charts sit at both edges and the captions share the middle
                // strip. Bullet i is placed a quarter or three quarters down the body, with a left
                // or right arrow icon pointing at its chart.
                if (n == 2) {
                    media(chartRels[0], LEFT, BODY_TOP, cellW, bodyH, chartRatios.getOrNull(0))
                    media(chartRels[1], LEFT + BODY_W - cellW, BODY_TOP, cellW, bodyH, chartRatios.getOrNull(1))
                    val mx = LEFT + cellW + CARD_GAP * 2
                    val mw = BODY_W - cellW * 2 - CARD_GAP * 4
                    bs.forEachIndexed { i, b ->
                        val y = BODY_TOP + bodyH * (1 + 2 * i) / 4 - 457200
                        icon(if (i == 0) "两图表页专用左箭头" else "两图表页专用右箭头", if (i == 0) mx else mx + mw - ICON, y)
                        icon(b.iconName, mx + (mw - ICON) / 2, y)
                        c.text(mx, y + ICON + CARD_GAP, mw, 914400 - ICON, cardParas(b, algn = "ctr"))
                    }
                } else {
                    // Otherwise the charts take the top 62% of the body. Each caption fills the
                    // space below its chart, under a centred icon when one is loaded.
                    val chartH = bodyH * 62 / 100
                    chartRels.forEachIndexed { j, rel ->
                        val x = LEFT + (cellW + CARD_GAP) * j
                        media(rel, x, BODY_TOP, cellW, chartH, chartRatios.getOrNull(j))
                        // Charts beyond the number of bullets are drawn without a caption.
                        val b = bs.getOrNull(j) ?: return@forEachIndexed
                        var ty = BODY_TOP + chartH + CARD_GAP
                        if (b.iconName != null && b.iconName in iconRels) { icon(b.iconName, x + (cellW - ICON) / 2, ty); ty += ICON }
                        c.text(x, ty, cellW, BODY_TOP + bodyH - ty, cardParas(b, algn = "ctr"))
                    }
                }
            }
            Kind.METRICS -> {
                title()
                val g = PptMeasure.metricsGeomOf(s)
                numberRow(c, s, palette, g.cardTop, g.cardH)
                if (s.bullets.isNotEmpty()) c.text(LEFT, g.bulletsTop, BODY_W, g.bulletsH, bulletParas(s.bullets, 2000, 1600, acc))
            }
            Kind.PHOTO_CARDS -> {
                title()
                // This kind and the diagram kinds below it need their PptMeasure geometry to be
                // non-null; a null geometry throws here.
                val g = PptMeasure.photoGeomOf(s)!!
                s.bullets.forEachIndexed { i, b ->
                    val x = LEFT + (g.card.cardW + CARD_GAP) * i
                    c.shape(x, BODY_TOP, g.card.cardW, g.card.cardH, palette.soft, palette.line)
                    val img = cardRels[i]
                    // A missing card image leaves a placeholder block in the line colour.
                    if (img != null) c.pic(img.first, x, BODY_TOP, g.card.cardW, g.imgH, img.second, true)
                    else c.shape(x, BODY_TOP, g.card.cardW, g.imgH, palette.line)
                    c.text(x + CARD_PAD, BODY_TOP + g.imgH + CARD_PAD, g.card.innerW, g.card.innerH, cardParas(b))
                }
            }
            Kind.TIMELINE -> {
                title()
                val g = PptMeasure.timelineGeomOf(s)!!
                c.shape(LEFT, g.axisY - 13716, BODY_W, 27432, palette.line)
                // Milestone i is centred in slot i of width spacing, e.g. the first at LEFT +
                // spacing / 2. A white-outlined dot sits on the axis, with the time above it and
                // the support text below.
                s.bullets.forEachIndexed { i, b ->
                    val cx = LEFT + g.spacing * i + g.spacing / 2
                    c.shape(cx - g.dot / 2, g.axisY - g.dot / 2, g.dot, g.dot, acc, WHITE, "ellipse")
                    c.text(cx - g.boxW / 2, g.timeTop, g.boxW, g.timeH, para(run(b.text, PptMeasure.NUMBER_UNIT_SZ, acc, true), "ctr"), "b")
                    if (b.support.isNotBlank()) c.text(cx - g.boxW / 2, g.textTop, g.boxW, g.textH,
                        para(run(b.support, PptMeasure.NUMBER_UNIT_SZ, DARK), "ctr"))
                }
            }
            Kind.PROCESS -> {
                title()
                val g = PptMeasure.processGeomOf(s)!!
                // Each gap between cards holds one arrow, with PROCESS_ARROW_GAP on both sides.
                // The last card has no arrow after it.
                val slot = PptMeasure.PROCESS_ARROW_W + PptMeasure.PROCESS_ARROW_GAP * 2
                s.bullets.forEachIndexed { i, b ->
                    val x = LEFT + (g.cardW + slot) * i
                    c.shape(x, BODY_TOP, g.cardW, g.cardH, if (i % 2 == 0) palette.soft else WHITE, acc, "roundRect")
                    c.text(x + CARD_PAD, BODY_TOP + CARD_PAD, g.innerW, g.innerH, cardParas(b))
                    if (i < s.bullets.lastIndex) c.shape(x + g.cardW + PptMeasure.PROCESS_ARROW_GAP,
                        BODY_TOP + (g.cardH - PptMeasure.PROCESS_ARROW_H) / 2, PptMeasure.PROCESS_ARROW_W, PptMeasure.PROCESS_ARROW_H, acc, null, "rightArrow")
                }
            }
            Kind.COMPARE -> {
                title()
                val g = PptMeasure.compareGeomOf(s)!!
                // Only the first two groups are drawn, each coloured by the theme accent at its
                // position.
                s.dimensions.take(2).forEachIndexed { i, d ->
                    val x = LEFT + (g.colW + PptTheme.COLUMN_GAP) * i
                    val head = palette.themeAccents[i]
                    c.shape(x, BODY_TOP, g.colW, g.cardH, palette.soft, head, "roundRect")
                    c.text(x + CARD_PAD, BODY_TOP + CARD_PAD, g.colW - CARD_PAD * 2, g.headerH, para(run(d.name, 2000, WHITE, true), "ctr"), "ctr", head)
                    c.text(x + CARD_PAD, g.listTop, g.colW - CARD_PAD * 2, g.listH, bulletParas(d.bullets, 1800, 1600, head))
                }
            }
            Kind.QUADRANT -> {
                title()
                val g = PptMeasure.quadGeomOf(s)!!
                // Up to four groups fill a 2 × 2 grid: group i goes to column i % 2 and row i / 2.
                s.dimensions.take(4).forEachIndexed { i, d ->
                    val x = LEFT + (g.cellW + PptMeasure.QUAD_GAP) * (i % 2)
                    val y = BODY_TOP + (g.cellH + PptMeasure.QUAD_GAP) * (i / 2)
                    val head = palette.themeAccents[i]
                    c.shape(x, y, g.cellW, g.cellH, palette.soft, head, "roundRect")
                    val pad = PptMeasure.QUAD_PAD
                    c.text(x + pad, y + pad, g.listW, PptMeasure.QUAD_HEAD_H, para(run(d.name, 1800, WHITE, true)), "ctr", head)
                    c.text(x + pad, y + pad + PptMeasure.QUAD_HEAD_H + PptMeasure.QUAD_HEAD_GAP, g.listW, g.listH,
                        bulletParas(d.bullets, 1600, 1400, head, PptMeasure.QUAD_SPACE_BEFORE))
                }
            }
            Kind.PYRAMID -> {
                title()
                val g = PptMeasure.pyramidGeomOf(s)!!
                // Layers are centred on the pyramid's middle. Each trapezoid is as wide as the
                // bottom of its layer, and its top corners are inset by half the width difference,
                // so the stacked layers form one slope.
                val mid = LEFT + g.w / 2
                s.bullets.forEachIndexed { i, b ->
                    val top = PptMeasure.pyramidLayerTop(g, i)
                    val wTop = PptMeasure.pyramidWidthAt(g, top)
                    val wBot = PptMeasure.pyramidWidthAt(g, top + g.layerH)
                    c.shape(mid - wBot / 2, BODY_TOP + top, wBot, g.layerH, palette.tier(i, g.n), null, custom = trapezoid(wBot, g.layerH, (wBot - wTop) / 2))
                    val (ny, nw) = PptMeasure.pyramidNameBox(g, i)
                    c.text(mid - nw / 2, BODY_TOP + ny, nw, PptMeasure.pyramidNameH, para(run(b.text, PptMeasure.PYRAMID_NAME_SZ, WHITE, true), "ctr"), "ctr")
                    // A description is drawn only when its measured height is positive. It is
                    // centred vertically on the layer, beside a small dot in the tier colour.
                    val dh = PptMeasure.pyramidDescH(g, b)
                    if (dh > 0) {
                        c.shape(g.descX - PptMeasure.PYRAMID_TEXT_GAP / 2, BODY_TOP + top + g.layerH / 2 - 45720, 91440, 91440, palette.tier(i, g.n), null, "ellipse")
                        c.text(g.descX, BODY_TOP + top + (g.layerH - dh) / 2, g.descW, dh, para(run(b.support, 1600, DARK)))
                    }
                }
            }
            Kind.ORG_CHART -> {
                title()
                val g = PptMeasure.orgGeomOf(s)!!
                // The first bullet is the root box, so an ORG_CHART slide needs at least one
                // bullet.
                val root = s.bullets.first()
                val line = palette.line
                c.text(g.root.x, g.root.y, g.root.w, g.root.h, para(run(root.text, PptMeasure.ORG_ROOT_SZ, WHITE, true), "ctr") +
                    (if (root.support.isBlank()) "" else para(run(root.support, PptMeasure.ORG_SUPPORT_SZ, WHITE), "ctr")), "ctr", acc, null, "roundRect")
                if (g.depts.isNotEmpty()) {
                    // Connectors are thin rectangles. There is a stub from the root down to the
                    // bus, a horizontal bus between the centres of the first and last departments,
                    // and a stub from the bus to each department.
                    c.shape(g.root.x + g.root.w / 2 - 9525, g.root.y + g.root.h, 19050, g.busY - g.root.y - g.root.h, line)
                    val l = g.depts.first().let { it.x + it.w / 2 }
                    val r = g.depts.last().let { it.x + it.w / 2 }
                    c.shape(l, g.busY - 9525, r - l + 19050, 19050, line)
                }
                g.depts.forEachIndexed { di, d ->
                    c.shape(d.x + d.w / 2 - 9525, g.busY, 19050, d.y - g.busY, line)
                    c.shape(d.x, d.y, d.w, d.h, palette.soft, line)
                    c.shape(d.x, d.y, d.w, PptMeasure.ORG_DEPT_BAR, acc)
                    c.text(d.x, d.y + PptMeasure.ORG_DEPT_BAR, d.w, d.h - PptMeasure.ORG_DEPT_BAR,
                        para(run(s.dimensions[di].name, PptMeasure.ORG_DEPT_SZ, DARK, true), "ctr"), "ctr")
                    // Member boxes come from the precomputed geometry and are indexed in step with
                    // each group's bullets.
                    g.members[di].forEachIndexed { mi, m ->
                        c.text(m.x, m.y, m.w, m.h, para(run(PptMeasure.orgMemberLine(s.dimensions[di].bullets[mi]), PptMeasure.ORG_MEMBER_SZ, DARK)),
                            "ctr", WHITE, line)
                    }
                }
            }
            Kind.TEAM -> {
                title()
                // Team cards use the same up-to-four-per-row split as summary cards, but with
                // double gaps. An empty member list still divides as one card.
                val n = s.members.size.coerceAtLeast(1)
                val cols = if (n <= 4) n else (n + 1) / 2
                val rows = (n + cols - 1) / cols
                val w = (BODY_W - CARD_GAP * 2 * (cols - 1)) / cols
                val h = (bodyH - CARD_GAP * 2 * (rows - 1)) / rows
                // The avatar diameter is two fifths of the smaller card side, capped at 1005840
                // EMU.
                val a = minOf(w * 2 / 5, h * 2 / 5, 1005840L)
                s.members.forEachIndexed { i, m ->
                    val x = LEFT + (w + CARD_GAP * 2) * (i % cols)
                    val y = BODY_TOP + (h + CARD_GAP * 2) * (i / cols)
                    c.shape(x, y, w, h, palette.soft, palette.line, "roundRect")
                    val ax = x + (w - a) / 2
                    val rel = avatarRels[m.avatar]
                    // Without an avatar rel, the first character of the name is drawn in an accent
                    // circle instead.
                    if (rel != null) c.pic(rel, ax, y + CARD_PAD, a, a, 1f, true, "ellipse")
                    else c.text(ax, y + CARD_PAD, a, a, para(run(m.name.take(1), 2400, WHITE, true), "ctr"), "ctr", acc, null, "ellipse")
                    val ty = y + CARD_PAD + a + CARD_GAP
                    c.text(x + CARD_PAD, ty, w - CARD_PAD * 2, y + h - CARD_PAD - ty,
                        para(run(m.name, 1800, DARK, true), "ctr") + para(run(m.title, 1400, acc), "ctr", spcBef = 300) +
                            (if (m.intro.isBlank()) "" else para(run(m.intro, 1200, GREY), "ctr", 108000, 600)))
                }
            }
        }

        // The punchline bar sits at the bottom of the body band on every content kind; cover,
        // section and ending pages leave it out. A white icon is added only when its rel was
        // loaded.
        if (s.punchline.isNotBlank() && s.kind != Kind.COVER && s.kind != Kind.ENDING && s.kind != Kind.SECTION) {
            val y = BODY_TOP + PptLayouts.BODY_H - PptTheme.PUNCHLINE_H
            c.shape(LEFT, y, BODY_W, PptTheme.PUNCHLINE_H, palette.punchBg, null, "roundRect")
            var x = LEFT + CARD_PAD
            iconRels["金句#白"]?.let { c.pic(it, x, y + (PptTheme.PUNCHLINE_H - ICON) / 2, ICON, ICON, null, false); x += ICON + CARD_GAP }
            c.text(x, y, LEFT + BODY_W - CARD_PAD - x, PptTheme.PUNCHLINE_H, para(run(s.punchline, 1800, WHITE, true)), "ctr")
        }

        // Shapes are spliced into the empty tree in drawing order, so later shapes appear on top.
        return """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""" + "<p:sld ${PptLayouts.NS}><p:cSld>" +
            PptLayouts.EMPTY_TREE.replace("</p:spTree>", c.sb.toString() + "</p:spTree>") +
            "</p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sld>"
    }

    /** 一排数字卡：大号数字（单位小两号）在上，说明在下。 */
    private fun numberRow(c: Canvas, s: Slide, palette: PptPalette, top: Long, h: Long) {
        // Card width depends on how many numbers there are. One font size is chosen for all
        // values, so they line up.
        val n = s.numbers.size
        val cardW = PptMeasure.summaryNumberW(n)
        val sz = PptMeasure.bigNumberSize(s.numbers.map { it.value }, cardW - CARD_PAD * 2)
        val unitSz = PptMeasure.unitSizeOf(sz)
        s.numbers.forEachIndexed { i, cell ->
            val x = LEFT + (cardW + CARD_GAP) * i
            c.shape(x, top, cardW, h, palette.soft, null, "roundRect")
            c.shape(x, top, cardW, 54864, palette.accent)
            // Each value is split into a number and a unit. The unit is drawn in the smaller unit
            // size after a space.
            val p = PptMeasure.splitNumber(cell.value)
            val runs = run(p.num, sz, palette.accent, true) + (if (p.unit.isEmpty()) "" else run(" " + p.unit, unitSz, palette.accent, true))
            // The number takes the top three fifths of the card, anchored to the bottom, and the
            // label takes the remaining two fifths.
            c.text(x + CARD_PAD, top, cardW - CARD_PAD * 2, h * 3 / 5, para(runs, "ctr"), "b")
            c.text(x + CARD_PAD, top + h * 3 / 5, cardW - CARD_PAD * 2, h * 2 / 5, para(run(cell.label, 1400, GREY), "ctr"))
        }
    }
}

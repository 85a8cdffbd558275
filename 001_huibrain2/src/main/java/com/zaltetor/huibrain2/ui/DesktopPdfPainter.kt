/*
 * Measures and draws PDF content on desktop. The paginator calls the PdfMeasurer overrides to size
 * text, table rows, charts and the footer, and drawPage then paints each page with the same
 * layouts, so drawn heights match the space pagination reserved. Markdown becomes DesktopText
 * through prepareText. Text blocks and table cells are laid out by DesktopTextLayout at the
 * paper's body size. The chart pens are created lazily once and shared by measuring and painting.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartLayout
import com.zaltetor.huibrain2.core.chart.ChartStyles
import com.zaltetor.huibrain2.core.log.FileLogger
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/**
 * 桌面端的 PDF 度量与绘制：为分页器度量文本、表格、图表和图片的高度，并按分页结果逐页画出。
 */
internal class DesktopPdfPainter(
    private val paper: PdfPaper,
) : PdfMeasurer<DesktopText> {

    private val body: Float = paper.bodyPt
    /**
     * Extra line spacing, rounded to whole points; for example, a body size of 10 gives 5. It
     * applies to body text only, because table cells use 0.
     */
    private val spacingAdd: Int = (body * 0.45000005f).roundToInt()

    private val pens: PdfChartPens by lazy { PdfChartPens(ChartStyles.paperStyle(body)) }

    private fun layoutOf(text: DesktopText, width: Float) =
        DesktopTextLayout(text, width, body, spacingAdd = spacingAdd)

    override fun prepareText(md: String): DesktopText = DesktopMarkdown.render(md)

    override fun measurePrepared(text: DesktopText, width: Float): Float =
        layoutOf(text, width).height.toFloat()

    override fun splitPrepared(text: DesktopText, width: Float, avail: Float): Pair<DesktopText, DesktopText> {
        val l = layoutOf(text, width)
        // When everything fits, the second half is an empty slice, so the caller gets nothing left
        // to carry over.
        if (l.height <= avail) return text to text.subSequence(text.length, text.length)
        var line = 0
        // Counts how many lines end within avail. With line bottoms 30, 60, 90 and 120 and avail
        // 100, this gives 3. If no line fits, the head is empty and the whole text moves to the
        // next page.
        while (line < l.lines.size && l.lines[line].bottom <= avail) line++
        if (line == 0) return text.subSequence(0, 0) to text
        var cut = l.lines[line - 1].end
        // If the last fitting line must stay with what follows, the cut moves back to that line's
        // start. This is skipped when that line is the first one, because the head would otherwise
        // be empty.
        if (cut < text.length) {
            val last = l.lines[line - 1]
            val lastLine = text.subSequence(last.start, cut).toString().trim()
            if (last.start > 0 && PdfLayout.keepWithNext(lastLine, l.hasScaledText(last))) cut = last.start
        }
        return text.subSequence(0, cut) to text.subSequence(cut, text.length)
    }

    override fun lineHeight(): Float = paper.lineHeight()

    override fun footerHeight(): Float = paper.footerHeight()

    override fun tableColumnWidths(header: List<String>, rows: List<List<String>>, maxTotal: Float): List<Float> =
        paper.normalizeColumnWidths(rawColumnWidths(header, rows), maxTotal)

    // 每列取最宽的单元格：表头按粗体度量，其余行按常规体度量。
    private fun rawColumnWidths(header: List<String>, rows: List<List<String>>): List<Float> =
        (header.indices).map { col ->
            var w = DesktopPdfFonts.width(PdfLayout.plainCell(header.getOrElse(col) { "" }), FontFace.BOLD, body)
            // Only the header's indices define columns. A row cell that is missing counts as an
            // empty string.
            for (r in rows) {
                val cw = DesktopPdfFonts.width(PdfLayout.plainCell(r.getOrElse(col) { "" }), FontFace.REGULAR, body)
                if (cw > w) w = cw
            }
            paper.rawColumnWidth(w)
        }

    private fun cellLayout(text: String, colWidth: Float, isHeader: Boolean): DesktopTextLayout {
        // Usable width inside the padding, truncated to whole points and never below 1. For
        // example, a column of 50.7 with a pad of 4 gives 42.
        val room = (colWidth - paper.cellPad * 2).coerceAtLeast(1f).toInt().toFloat()
        return DesktopTextLayout(DesktopMarkdown.render(text), room, body, baseBold = isHeader, spacingAdd = 0)
    }

    private fun cellHeight(text: String, colWidth: Float, isHeader: Boolean): Float =
        cellLayout(text, colWidth, isHeader).height + paper.cellPad * 2

    /**
     * A row is as tall as its tallest cell. A row with no cells falls back to the paper's default
     * row height.
     */
    override fun rowHeight(cells: List<String>, widths: List<Float>, isHeader: Boolean): Float =
        cells.mapIndexed { i, c -> cellHeight(c, widths.getOrElse(i) { 0f }, isHeader) }
            .maxOrNull() ?: paper.tableRowHeight()

    /**
     * This goes through the same extraHeight as painting, so the chart's reserved height equals
     * its drawn height.
     */
    override fun chartHeight(spec: ChartSpec): Float =
        paper.chartHeight(spec, extraHeight(spec))

    // 图表在正文宽度下除绘图区以外额外占用的高度（图例、标签等）。
    private fun extraHeight(spec: ChartSpec): Float =
        ChartLayout.extraHeight(spec, pens.chartStyle, pens, paper.bodyWidth(landscape = false))

    /**
     * The y position starts at the top margin and moves down by each item's height, in the order
     * the paginator placed the items.
     */
    fun drawPage(canvas: PdfCanvas, page: Paginator.Page<DesktopText>, pageNo: Int, total: Int) {
        val margin = paper.margin.toFloat()
        var y = margin
        val w = page.widthPt - margin * 2

        for (item in page.items) {
            when (item) {
                is Paginator.Item.Text -> {
                    val l = layoutOf(item.text, w)
                    l.draw(canvas, margin, y)
                    y += l.height
                }
                is Paginator.Item.Table -> y = drawTable(canvas, item, margin, y)
                is Paginator.Item.Chart -> {
                    // Recomputes the height the paginator measured, so the drawn chart fills
                    // exactly the space that was reserved.
                    val h = chartHeight(item.spec)
                    val ops = ChartLayout.layout(item.spec, margin, y, page.widthPt - margin * 2, h, pens.chartStyle, pens)
                    PdfChartOps.paint(canvas, ops, item.spec.colorCount, pens)
                    y += h
                }
                is Paginator.Item.Image -> {
                    val (iw, ih) = paper.imageSize(item.widthPx, item.heightPx)
                    // A missing or unreadable file only logs a warning. The image's height is
                    // still added to y, leaving a blank gap.
                    val bi = try { ImageIO.read(File(item.path)) } catch (e: Exception) { null }
                    if (bi != null) canvas.image(bi, margin, y + paper.chartPad, iw, ih)
                    else FileLogger.w("DesktopPdfExporter", "图片读不出来，留白：${File(item.path).name}")
                    y += paper.imageHeight(item.widthPx, item.heightPx)
                }
            }
        }

        // The footer is drawn after the content and positioned from the page height, so it does
        // not depend on y.
        drawFooter(canvas, page, pageNo, total)
    }

    /**
     * Returns the y just below the table. Row heights are recomputed with rowHeight, matching what
     * the paginator measured.
     */
    private fun drawTable(canvas: PdfCanvas, t: Paginator.Item.Table, left: Float, top: Float): Float {
        val widths = t.widths
        var y = top

        // Holds the top of each row plus the table's bottom edge, giving one horizontal grid line
        // per boundary.
        val rowTops = mutableListOf<Float>()

        // 表头底色
        val headH = rowHeight(t.header, widths, true)
        rowTops.add(y)
        // The header background is filled before the header text so the text paints on top of it.
        canvas.fillRect(left, y, widths.sum(), headH, PdfCanvas.argb("#EEF4FB"))
        drawRowCells(canvas, t.header, widths, left, y, isHeader = true)
        y += headH

        for (r in t.rows) {
            val h = rowHeight(r, widths, false)
            rowTops.add(y)
            drawRowCells(canvas, r, widths, left, y, isHeader = false)
            y += h
        }
        rowTops.add(y)

        // 网格线
        val grid = PdfCanvas.argb("#D8DEE6")
        val right = left + widths.sum()
        for (rowTop in rowTops) canvas.line(left, rowTop, right, rowTop, grid, PdfLayout.GRID_WIDTH)
        var gx = left
        // Draws a vertical line at the left edge of each column, and the next line closes the
        // right edge.
        for (cw in widths) { canvas.line(gx, top, gx, y, grid, PdfLayout.GRID_WIDTH); gx += cw }
        canvas.line(right, top, right, y, grid, PdfLayout.GRID_WIDTH)
        return y
    }

    private fun drawRowCells(canvas: PdfCanvas, cells: List<String>, widths: List<Float>, left: Float, top: Float, isHeader: Boolean) {
        var x = left
        for ((i, c) in cells.withIndex()) {
            cellLayout(c, widths.getOrElse(i) { 0f }, isHeader).draw(canvas, x + paper.cellPad, top + paper.cellPad)
            // The x position advances even for cells that have no width, which then count as 0.
            x += widths.getOrElse(i) { 0f }
        }
    }

    private fun drawFooter(canvas: PdfCanvas, page: Paginator.Page<DesktopText>, pageNo: Int, total: Int) {
        val y = paper.footerBaseline(page.heightPt)
        val color = PdfCanvas.argb("#9AA5B1")
        val margin = paper.margin.toFloat()

        canvas.text(PdfLayout.footerText(), margin, y, FontFace.REGULAR, paper.footerPt, color)

        // The page number is right-aligned by measuring its rendered width and subtracting it from
        // the right margin.
        val no = PdfLayout.pageNoText(pageNo, total)
        val noW = DesktopPdfFonts.width(no, FontFace.REGULAR, paper.footerPt)
        canvas.text(no, page.widthPt - margin - noW, y, FontFace.REGULAR, paper.footerPt, color)
    }
}

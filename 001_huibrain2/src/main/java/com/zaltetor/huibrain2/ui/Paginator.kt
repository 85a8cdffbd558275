/*
 * Splits a report's markdown text and table blocks, then its charts and images, into fixed-size
 * pages, and records each page as portrait or landscape. layout resets the shared state (finished
 * pages, the current page's items, the height used and the orientation) and places the blocks in
 * order, then the charts, then the images, and a final flush closes the last page. Each placing
 * step compares used with bodyHeight for the current orientation and calls flush to start a new
 * page. flush returns to portrait unless keepOrientation is set. All sizes come from painter.
 */
package com.zaltetor.huibrain2.ui

/**
 * 报告分页引擎（纯逻辑，无 Compose 依赖）。
 *
 * 每个表格的走向：
 *  1) 竖排原列宽总和 ≤ [PORTRAIT_FIT_MAX] 个竖排正文宽，且按 [PdfPaper.minColSqueezed] 每列也放得下 → 竖排。
 *  2) 否则原列宽总和 ≤ 横向正文宽 → 整表横向。
 *  3) 再不然横向分组：行标题(首列)每组重复，其余列按原列宽尽量多塞（至少 1 列），每组自成一页。
 * 文字按渲染高度装页，放不下就拆到下一页；紧接表格的短引导段会为表头和首行预留空间，与表同页。
 * 表/图/图片整块放不下 → 开新页。
 *
 * @param painter 报告版面度量接口。
 * @param paper   当前打印纸张（见 [PdfPaper]）。
 */
internal class Paginator<T : CharSequence>(
    private val painter: PdfMeasurer<T>,
    private val paper: PdfPaper = PdfLayout.PHONE,
) {
    sealed class Item<out T> {
        data class Text<T>(val text: T) : Item<T>()
        /**
         * 表格项：常规用全表（[repeatedNameColumn]=false）；横向分组拆分时每组一项、
         * [repeatedNameColumn]=true，[header]/[rows] 已是该组 + 名列。[widths] 为各列宽度。
         */
        data class Table(
            val header: List<String>,
            val rows: List<List<String>>,
            val repeatedNameColumn: Boolean,
            val widths: List<Float>,
        ) : Item<Nothing>()
        data class Chart(val spec: ChartSpec) : Item<Nothing>()
        /** 图片：[path] 为文件路径，[widthPx]/[heightPx] 为像素尺寸；整块放不下→开新页（恒不拆）。 */
        data class Image(val path: String, val widthPx: Int, val heightPx: Int) : Item<Nothing>()
    }

    /**
     * widthPt and heightPt are the paper's dimensions, swapped when the page was flushed in
     * landscape.
     */
    data class Page<T>(val widthPt: Int, val heightPt: Int, val items: List<Item<T>>)

    /**
     * Mutable state shared by every place* method: cur collects the open page, used is its filled
     * height and landscape is its orientation.
     */
    private val pages = mutableListOf<Page<T>>()
    private var cur = mutableListOf<Item<T>>()
    private var used = 0f
    private var landscape = false

    /**
     * Landscape swaps the paper sides; for example, a width of 400 with a margin of 30 gives a
     * portrait body width of 340.
     */
    private fun bodyWidth(land: Boolean): Float = (if (land) paper.height else paper.width) - paper.margin * 2f
    /**
     * The footer height is reserved on every page as well as both margins.
     */
    private fun bodyHeight(land: Boolean): Float =
        (if (land) paper.width else paper.height) - paper.margin * 2 - painter.footerHeight()

    fun layout(
        blocks: List<MarkdownTableParser.Block>,
        charts: List<ChartSpec>,
        images: List<Item.Image> = emptyList(),
    ): List<Page<T>> {
        // Resetting here lets one Paginator run layout more than once.
        pages.clear(); cur = mutableListOf(); used = 0f; landscape = false
        blocks.forEachIndexed { i, b ->
            when (b) {
                is MarkdownTableParser.Block.Text -> {
                    // 本段较短且紧接着就是表 → 为表头 + 首行预留高度，让引导段与表同页。
                    val nextTable = blocks.getOrNull(i + 1) as? MarkdownTableParser.Block.Table
                    // The paragraph is measured at the current orientation's width; if it is at
                    // most BIND_MAX tall, the next table's header and first-row height is reserved
                    // below it.
                    val leadBlock =
                        if (nextTable != null && painter.measurePrepared(painter.prepareText(b.markdown), bodyWidth(landscape)) <= BIND_MAX)
                            tableOpenHeight(nextTable) else 0f
                    placeText(b.markdown, leadBlock)
                }
                is MarkdownTableParser.Block.Table -> placeTable(b)
            }
        }
        charts.forEach { placeChart(it) }
        images.forEach { placeImage(it) }   // 图片随报告末尾放，整块放不下→新页
        flush()
        return pages.toList()
    }

    /** 按剩余高度拆段排版；[reserveForward] 为紧接的表要预留的高度（表头 + 首行）。 */
    private fun placeText(md: String, reserveForward: Float) {
        var rest: T = painter.prepareText(md)
        var g = 0
        // GUARD caps the iterations in case painter keeps returning a non-blank remainder.
        while (!rest.isBlank() && g++ < GUARD) {
            val avail = bodyHeight(landscape) - used - reserveForward
            // If less than one line fits, a non-empty page is flushed; on an empty page the rest
            // of the text is not placed.
            if (avail < painter.lineHeight()) { if (cur.isEmpty()) return; flush(); continue }
            // splitPrepared returns the part that fits avail and the remainder; reserveForward
            // shrinks avail on continuation pages too.
            val (part, next) = painter.splitPrepared(rest, bodyWidth(landscape), avail)
            if (part.isBlank()) { if (cur.isEmpty()) return else { flush(); continue } }
            cur.add(Item.Text(part)); used += painter.measurePrepared(part, bodyWidth(landscape))
            rest = next
            // A remainder means this page is full, so the next part starts on a fresh page.
            if (rest.isNotBlank()) flush()
        }
    }

    private fun tableOpenHeight(t: MarkdownTableParser.Block.Table): Float {
        // Widths are limited to the current orientation's body width, even though placeTable may
        // later choose another orientation.
        val cw = painter.tableColumnWidths(t.header, t.rows, bodyWidth(landscape))
        return painter.rowHeight(t.header, cw, true) +
            (t.rows.firstOrNull()?.let { painter.rowHeight(it, cw, false) } ?: 0f)
    }

    /** 决定竖排、整表横向或横向分组（见类注释），负责把这一表全部放进页。 */
    private fun placeTable(t: MarkdownTableParser.Block.Table) {
        // Called without a width limit, so these are the columns' natural widths.
        val naturalPortrait = painter.tableColumnWidths(t.header, t.rows)   // 竖排原列宽
        when {
            // 原列宽未超出阈值且每列按最小挤压宽也放得下 → 竖排。
            naturalPortrait.sum() <= bodyWidth(false) * PORTRAIT_FIT_MAX && naturalPortrait.size * paper.minColSqueezed <= bodyWidth(false) -> {
                // A portrait table after landscape content needs a new portrait page.
                if (landscape) flush()
                addRows(t.header, t.rows, painter.tableColumnWidths(t.header, t.rows, bodyWidth(false)), false)
            }
            // 横向正文宽放得下整表 → 整表横向。
            naturalPortrait.sum() <= bodyWidth(true) -> {
                // The short title is taken off before flushing so that it moves to the landscape
                // page with its table.
                val title = takeTrailingTitle(); flush(); landscape = true
                if (title != null) { cur.add(title); used += painter.measurePrepared(title.text, bodyWidth(true)) }
                addRows(t.header, t.rows, painter.tableColumnWidths(t.header, t.rows, bodyWidth(true)), false)
                flush()
            }
            // 横向分组：首列每组重复，余下宽度按原列宽尽量多塞（每组至少 1 列），每组各占一页。
            else -> {
                val title = takeTrailingTitle(); flush(); landscape = true
                if (title != null) { cur.add(title); used += painter.measurePrepared(title.text, bodyWidth(true)) }
                // room is the landscape width left after the repeated first column.
                val room = bodyWidth(true) - naturalPortrait.first()
                var ci = 1
                var g = 0
                while (ci < naturalPortrait.size && g++ < GUARD) {
                    var acc = 0f
                    val indices = mutableListOf<Int>()
                    // The first column of a group is added even if it alone exceeds room. Example:
                    // with room 600 and widths 250, 300, 200, the first group takes 250+300, and
                    // 200 starts the next group.
                    while (ci < naturalPortrait.size && (indices.isEmpty() || acc + naturalPortrait[ci] <= room)) {
                        acc += naturalPortrait[ci]; indices.add(ci); ci++
                    }
                    // Rows or headers shorter than an index are padded with empty cells.
                    val groupHeader = listOf(t.header.first()) + indices.map { t.header.getOrElse(it) { "" } }
                    val groupRows = t.rows.map { r -> listOf(r.firstOrNull() ?: "") + indices.map { r.getOrElse(it) { "" } } }
                    val widths = painter.tableColumnWidths(groupHeader, groupRows, bodyWidth(true))
                    addRows(groupHeader, groupRows, widths, true)   // 每组重绘列头，填满再换页
                    // Landscape is kept between groups; the last group is closed by the flush
                    // below, which returns to portrait.
                    if (ci < naturalPortrait.size) flush(keepOrientation = true)
                }
                flush()
            }
        }
    }

    /**
     * 若 [cur] 末项是高度不超过 [BIND_MAX] 的短文字（标题），摘出返回，让它随后面的表一起换页，不在上页落单。
     */
    private fun takeTrailingTitle(): Item.Text<T>? {
        val last = cur.lastOrNull() as? Item.Text ?: return null
        val lead = painter.measurePrepared(last.text, bodyWidth(landscape))
        if (lead > BIND_MAX) return null
        // used is lowered by the title's height so the page's height stays consistent.
        cur.removeAt(cur.lastIndex); used -= lead
        return last
    }

    /** 按页装表格行：每页至少放下表头 + 首个数据行；放不下时把本页末尾的短标题带到新页，
     *  与表同页。不拆单行。 */
    private fun addRows(header: List<String>, rows: List<List<String>>, widths: List<Float>, repeated: Boolean) {
        var r = rows; var g = 0
        while (g++ < GUARD) {
            val avail = bodyHeight(landscape) - used
            val hh = painter.rowHeight(header, widths, true)
            val firstRow = r.firstOrNull()?.let { painter.rowHeight(it, widths, false) } ?: 0f
            // Even the header and the first row do not fit in what is left of this page.
            if (avail < hh + firstRow) {
                if (cur.isNotEmpty()) {
                    val title = takeTrailingTitle()
                    flush(keepOrientation = true)            // 保持横向再开页
                    if (title != null) {
                        cur.add(title); used += painter.measurePrepared(title.text, bodyWidth(landscape))
                        // 标题加表头仍放不下 → 再开新页
                        if (bodyHeight(landscape) - used < hh + firstRow) flush(keepOrientation = true)
                    }
                    continue
                }
                // An empty page that cannot fit the header and the first row leaves the remaining
                // rows unplaced.
                return   // 空页也放不下表头 + 首行 → 放弃
            }
            // Rows are taken greedily under a budget that starts with the header height; a single
            // row is never split.
            var take = 0; var budget = hh
            while (take < r.size) {
                val h = painter.rowHeight(r[take], widths, false)
                if (budget + h > avail) break
                budget += h; take++
            }
            // Reached only when r is empty, because the check above already guarantees the first
            // row fits.
            if (take <= 0) {                                  // 连首个数据行也放不下 → 开新页
                if (cur.isEmpty()) return; flush(keepOrientation = true); continue
            }
            // Each chunk is its own Table item, so the header is drawn again on every page.
            cur.add(Item.Table(header, r.take(take), repeated, widths))
            used += budget
            r = r.drop(take)
            if (r.isEmpty()) return
            flush(keepOrientation = true)
        }
    }

    private fun placeChart(spec: ChartSpec) {
        val h = painter.chartHeight(spec)
        // Charts are never split; the check skips an empty page, so a chart taller than the body
        // still goes on a page alone.
        if (used + h > bodyHeight(landscape) && cur.isNotEmpty()) flush()
        cur.add(Item.Chart(spec)); used += h
    }

    /** 图片恒不拆：高度不超过两倍 chartPad 时跳过；整块放不下→开新页。 */
    private fun placeImage(img: Item.Image) {
        val h = paper.imageHeight(img.widthPx, img.heightPx)
        // Images whose scaled height is at most twice chartPad are skipped.
        if (h <= paper.chartPad * 2) return
        if (used + h > bodyHeight(landscape) && cur.isNotEmpty()) flush()
        cur.add(img); used += h
    }

    private fun flush(keepOrientation: Boolean = false) {
        // An empty page adds nothing but still resets used and, unless told otherwise, the
        // orientation.
        if (cur.isEmpty()) { if (!keepOrientation) landscape = false; used = 0f; return }
        pages.add(Page(if (landscape) paper.height else paper.width, if (landscape) paper.width else paper.height, cur.toList()))
        cur = mutableListOf(); used = 0f
        if (!keepOrientation) landscape = false
    }

    private companion object {
        /**
         * BIND_MAX is the tallest text height bound to a following table; GUARD caps loop
         * iterations; PORTRAIT_FIT_MAX is the factor of the portrait width that natural table
         * widths may reach.
         */
        const val BIND_MAX = 60f
        const val GUARD = 2000
        const val PORTRAIT_FIT_MAX = 1.7f
    }
}

/*
 * Derives a PDF page's layout sizes from one base font size (bodyPt), covering spacing, table
 * column widths, image boxes and chart heights. For tables, each column's widest text goes through
 * rawColumnWidth, and the resulting list goes to normalizeColumnWidths, which either scales it up
 * to fill the width or falls back to squeeze. Image and chart heights reuse bodyWidth,
 * footerHeight and chartPad. The derived sizes are getters or functions, so they are recomputed
 * from bodyPt and footerPt on every call.
 */
package com.zaltetor.huibrain2.ui

/**
 * AI 报告 PDF 的版面度量。
 *
 * 把页面上随基准字号变化的尺寸集中到这里:各处尺寸都由基准字号(bodyPt)经固定比例导出,
 * 而不是写死绝对值。
 *
 * [width]/[height] 单位: PDF 点(1 pt = 1/72 inch)。
 * [margin] 为页边距(pt)。
 */
data class PdfPaper(
    val width: Int,
    val height: Int,
    val margin: Int,
    val bodyPt: Float,
    val footerPt: Float,
) {
    // ---- 间距/落款 ----------------------------------------------------------
    val cellPad: Float get() = bodyPt * 0.5f         // 表格单元格左右 padding
    val slack: Float get() = bodyPt * 0.35f          // 列宽留余量(防换行)
    val minCol: Float get() = bodyPt * 2.6f          // 列宽下限
    val minColSqueezed: Float get() = bodyPt * 3.0f  // 装不下时被钉住的窄列宽
    val maxCol: Float get() = bodyPt * 11.0f         // 列宽上限(美观)

    // ---- 版面比例 ------------------------------------------------------------
    // 按基准字号乘以固定因子,而非写死绝对值,各尺寸随基准字号等比例变化。
    fun lineHeight(): Float = bodyPt * 1.45f              // 文本行距
    fun tableRowHeight(): Float = bodyPt * 1.9f           // 表格一行的预留高度
    val chartTitlePt: Float get() = bodyPt * 2.5f        // 图表标题字号
    val chartBodyPt: Float get() = bodyPt * 13.0f       // 非柱状图的图体高度
    val barRowPt: Float get() = bodyPt * 1.5f            // 柱状图单行高
    val chartPad: Float get() = bodyPt * 0.7f            // 图内边距

    // ---- 派生几何 ------------------------------------------------------------
    fun footerHeight(): Float = footerPt * 2.6f          // 页脚栏高
    /**
     * Example: margin 40 on an 842 pt page gives a baseline at 842 - 22 = 820, which lies inside
     * the bottom margin when y grows downward.
     */
    fun footerBaseline(pageHeightPt: Int): Float = pageHeightPt - margin * 0.55f // 页脚基线(到底边上方)

    /** 正文区可用宽度(pt):页宽扣两侧页边距。可供外部构造表格等用。 */
    fun bodyWidth(landscape: Boolean): Float = (if (landscape) height else width) - margin * 2f

    /**
     * 单列理想宽度(pt):容得下「最宽一格文本」加左右 padding 与余量,
     * clamp 到 [[minCol], [maxCol]] 之间。
     */
    fun rawColumnWidth(widestText: Float): Float =
        (widestText + cellPad * 2 + slack).coerceIn(minCol, maxCol)

    /**
     * 把各列理想宽度**同比例**缩放到 [maxTotal](列总宽上限)。装得下就等比放大到正好填满;
     * 装不下就交给 [squeeze]。总宽或上限非正、或上限为 [Float.MAX_VALUE] 时原样返回。
     */
    fun normalizeColumnWidths(raw: List<Float>, maxTotal: Float): List<Float> {
        val rawTotal = raw.sum()
        // Returning raw here also keeps scale away from a division by zero.
        if (rawTotal <= 0f || maxTotal <= 0f || maxTotal == Float.MAX_VALUE) return raw
        val scale = maxTotal / rawTotal
        // Example: raw [40, 60] with maxTotal 200 gives scale 2, so the result is [80, 120].
        if (scale >= 1f) return raw.map { it * scale }
        return squeeze(raw, maxTotal)
    }

    // 装不下：把会被压得比 floor 还窄的列钉死到 floor，
    // 把剩下宽度再比例分给其余列，反复直到没有新的窄列产生。每轮都至少钉住一列，至多重复 N+1 轮。
    private fun squeeze(raw: List<Float>, maxTotal: Float): List<Float> {
        // Capping floor at maxTotal / size keeps the total of the pinned columns, floor × count,
        // within maxTotal.
        val floor = minOf(minColSqueezed, maxTotal / raw.size) // 窄列宽不超过平均可用宽
        val pinned = BooleanArray(raw.size)
        while (true) {
            val pinnedWidth = floor * pinned.count { it }
            val flexWidth = maxTotal - pinnedWidth
            val flexRaw = raw.filterIndexed { i, _ -> !pinned[i] }.sum()
            // This case happens once every column is pinned, and since floor ≤ maxTotal / n the
            // result still fits.
            if (flexRaw <= 0f) return raw.map { floor } // 全钉死:每列一个窄宽
            val k = flexWidth / flexRaw
            val newlyNarrow = raw.indices.filter { !pinned[it] && raw[it] * k < floor }
            if (newlyNarrow.isEmpty()) {
                // Trace with bodyPt 10, raw [100, 20] and maxTotal 60, so floor is 30. First pass:
                // k = 0.5 and 20 × 0.5 = 10 < 30, so column 1 is pinned. Second pass: k = 30 / 100
                // = 0.3, giving 100 × 0.3 = 30, which is not below floor, so the result is [30,
                // 30].
                return raw.indices.map { if (pinned[it]) floor else raw[it] * k }
            }
            newlyNarrow.forEach { pinned[it] = true }
        }
    }

    // ---- 图片 ----------------------------------------------------------------

    /**
     * 把图按自身宽高比**整体缩放(锁定长宽比)**,使其恰好放进安全区(正文宽 × 扣除页边距、
     * 页脚与上下 [chartPad] 后的高);宽或高非正时返回 0。
     */
    fun imageSize(widthPx: Int, heightPx: Int): Pair<Float, Float> {
        if (widthPx <= 0 || heightPx <= 0) return 0f to 0f
        // Uses the portrait body width even for landscape pages.
        val usableW = bodyWidth(landscape = false)
        val usableH = height - margin * 2f - footerHeight() - chartPad * 2
        // min → 同一缩放比同时满足「不超宽」与「不超高」。
        val s = minOf(usableW / widthPx, usableH / heightPx)
        // Example with a 595×842 page, margin 40, bodyPt 10 and footerPt 8: a 1000×500 px image
        // gets s = min(0.515, 1.454), so it is drawn at 515 × 257.5 pt.
        return widthPx * s to heightPx * s
    }

    /** 锁比例缩放后的图 + 上下 [chartPad]。 */
    fun imageHeight(widthPx: Int, heightPx: Int): Float = imageSize(widthPx, heightPx).second + chartPad * 2

    // ---- 图表 ----------------------------------------------------------------
    /**
     * 估算一段图表(标题 + 图 + 上下 [chartPad])的占用高。BAR 的高度随条目数走,
     * 其余类型为定高([chartBodyPt]);都随基准字号等比缩放。
     * [extraHeight](如底部追加的额外高)原样加上。
     */
    fun chartHeight(spec: ChartSpec, extraHeight: Float): Float {
        val body = when (spec.type) {
            // Example: 4 bars with bodyPt 10 give a body height of 60 pt.
            ChartSpec.Type.BAR -> spec.items.size * barRowPt
            else -> chartBodyPt
        }
        return chartTitlePt + body + chartPad * 2 + extraHeight
    }
}

/*
 * Holds the page geometry, type sizes, spacing and colours for PDF export, plus small helpers that
 * decide pagination and text details. PHONE is a narrow phone-sized page built from these
 * constants, and the measuring functions below delegate to it. a4 builds the alternative page with
 * a caller-chosen body size. sweep runs separately, pruning older exported PDFs in a directory.
 */
package com.zaltetor.huibrain2.ui

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object PdfLayout {
    const val SHARE_ROOT = "share"
    const val DIR_NAME = "exports"
    const val KEEP_LATEST = 5
    // Keeps only the newest keepLatest PDFs in exportDir; errors are swallowed.
    fun sweep(exportDir: File, keepLatest: Int = KEEP_LATEST) {
        runCatching {
            exportDir.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".pdf", ignoreCase = true) }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(keepLatest)
                ?.forEach { it.delete() }
        }
    }
    const val CHARS_PER_LINE = 22
    const val BODY_PT = 15f
    const val MARGIN = 20
    const val PAGE_W = 370
    const val PAGE_H = 703
    const val FOOTER_TEMPLATE = "内容由小慧(huibrain)生成 · {date}"
    /**
     * The date is taken fresh at each call and formatted with Chinese year, month and day markers
     * before it replaces the {date} slot.
     */
    fun footerText(): String {
        val daily = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())
        return FOOTER_TEMPLATE.replace("{date}", daily)
    }
    const val FOOTER_PT = 9.3f
    const val LINE_SPACING = 1.45f
    const val ROW_SPACING = 1.9f
    const val CELL_PAD = 7.5f
    const val SLACK = 5.25f
    const val MIN_COL = 39f
    const val MIN_COL_SQUEEZED = 45f
    const val LEADIN_MAX = 12
    const val MAX_COL = 165f

    /**
     * The phone page is 370 by 703 points with a 20-point margin, 15-point body text and a
     * 9.3-point footer.
     */
    val PHONE = PdfPaper(PAGE_W, PAGE_H, MARGIN, BODY_PT, FOOTER_PT)
    /**
     * Returns true for a heading, for a lead-in of at most 12 characters ending in a full-width or
     * ASCII colon, or for a line of three or more em dashes. For example "步骤：" (3 characters) is
     * kept with the next line, but a 13-character line ending in a colon is not.
     */
    fun keepWithNext(lastLine: String, isHeading: Boolean): Boolean {
        val leadIn = lastLine.length <= LEADIN_MAX &&
            (lastLine.endsWith("：") || lastLine.endsWith(":"))
        val hr = lastLine.matches(Regex("^—{3,}$"))
        return isHeading || leadIn || hr
    }
    /**
     * These delegates always measure against the phone page, never the A4 one.
     */
    fun footerHeight(): Float = PHONE.footerHeight()
    fun lineHeight(): Float = PHONE.lineHeight()
    fun tableRowHeight(): Float = PHONE.tableRowHeight()
    fun footerBaseline(pageHeightPt: Int): Float = PHONE.footerBaseline(pageHeightPt)
    fun pageNoText(pageNo: Int, total: Int): String = "$pageNo / $total"
    /**
     * Chart sizes are fixed when compiled: 37.5 for the title, 195 for the body and 22.5 per bar
     * row.
     */
    const val CHART_TITLE_PT = 30f * 1.25f
    const val CHART_BODY_PT = BODY_PT * 13f
    const val BAR_ROW_PT = 18f * 1.25f
    const val CHART_PAD = 10.5f

    /**
     * Only doubled asterisks and backticks are removed, so a single asterisk for italics stays in
     * the cell text.
     */
    fun plainCell(text: String): String =
        text.replace("**", "").replace("`", "")

    fun rawColumnWidth(widestText: Float): Float = PHONE.rawColumnWidth(widestText)
    fun normalizeColumnWidths(raw: List<Float>, maxTotal: Float): List<Float> =
        PHONE.normalizeColumnWidths(raw, maxTotal)
    fun chartHeight(spec: ChartSpec, extraHeight: Float): Float = PHONE.chartHeight(spec, extraHeight)

    const val A4_W = 595
    const val A4_H = 842
    const val A4_MARGIN = 72 // 1in
    const val A4_FOOTER_PT = 9f
    fun a4(bodyPt: Float): PdfPaper = PdfPaper(A4_W, A4_H, A4_MARGIN, bodyPt, A4_FOOTER_PT)

    const val TEXT_COLOR = "#1A1A1A"
    const val GRID_COLOR = "#D8DEE6"
    const val GRID_WIDTH = 0.7f
    const val HEAD_FILL = "#EEF4FB"
    const val FOOTER_COLOR = "#9AA5B1"
}

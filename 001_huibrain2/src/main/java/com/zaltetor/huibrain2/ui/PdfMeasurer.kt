/*
 * Abstracts the text measurement that PDF pagination needs. Markdown is converted once by
 * prepareText into type T, then measured or split at a width. Table and chart sizing go through
 * this interface too.
 */
package com.zaltetor.huibrain2.ui

internal interface PdfMeasurer<T : CharSequence> {
    fun prepareText(md: String): T
    fun measurePrepared(text: T, width: Float): Float
    fun splitPrepared(text: T, width: Float, avail: Float): Pair<T, T>

    fun lineHeight(): Float
    fun footerHeight(): Float
    /**
     * Widths are unbounded unless the caller passes a cap as maxTotal.
     */
    fun tableColumnWidths(header: List<String>, rows: List<List<String>>, maxTotal: Float = Float.MAX_VALUE): List<Float>
    fun rowHeight(cells: List<String>, widths: List<Float>, isHeader: Boolean): Float
    fun chartHeight(spec: ChartSpec): Float
}

/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.zaltetor.huibrain2.desktopapp.ui

class MemoryPageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

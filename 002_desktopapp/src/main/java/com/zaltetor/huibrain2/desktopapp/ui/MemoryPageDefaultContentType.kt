/*
 * A single shared, stateless function object of type (Any?) -> Unit?, declared to return only
 * null.
 */
package com.zaltetor.huibrain2.desktopapp.ui

object MemoryPageDefaultContentType : (Any?) -> Unit? {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

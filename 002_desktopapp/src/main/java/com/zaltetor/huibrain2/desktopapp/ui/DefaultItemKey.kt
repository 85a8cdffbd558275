/*
 * A key function that returns null for every item it receives.
 */
package com.zaltetor.huibrain2.desktopapp.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

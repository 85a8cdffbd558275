/*
 * The same index-to-item adapter for the picker list: invoke returns whatever contentType gives
 * for items[index], null included.
 */
package com.zaltetor.huibrain2.desktopapp.ui

// 项目挑选表：按索引取出条目，再交给 contentType 算出它的类型
class ProjectPickerItemsContentType : (Int) -> Any? {

    private val contentType: (Any?) -> Any?
    private val items: List<Any?>

    constructor(contentType: (Any?) -> Any?, items: List<Any?>) {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(index: Int): Any? = contentType(items[index])
}

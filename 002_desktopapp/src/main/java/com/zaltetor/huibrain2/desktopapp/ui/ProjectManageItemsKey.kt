/*
 * Turns a per-item key function into an index-based one whose result is typed non-null.
 */
package com.zaltetor.huibrain2.desktopapp.ui

// 项目管理表：按索引取出条目，再交给 key 算出它的键
class ProjectManageItemsKey : (Int) -> Any {

    private val key: (Any?) -> Any
    private val items: List<Any?>

    constructor(key: (Any?) -> Any, items: List<Any?>) { this.key = key; this.items = items }

    override fun invoke(index: Int): Any = key(items[index])
}

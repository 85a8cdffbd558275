package com.zaltetor.huibrain2.desktopapp.ui

// 项目挑选表：items 默认的 contentType，一律返回 null
object ProjectPickerItemsNull : (Any?) -> Nothing? {

    /**
     * The argument is ignored, so every item shares one null content type.
     */
    override fun invoke(contentType: Any?): Nothing? = null
}

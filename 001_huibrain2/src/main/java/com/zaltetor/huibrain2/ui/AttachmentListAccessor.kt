/*
 * Lets callers treat the attachment list as nullable, while this wrapper never stores null.
 */
package com.zaltetor.huibrain2.ui

/**
 * [AttachmentDesk.attachments] 的读写包装：读取原值，写入 null 时存为空列表。
 */
class AttachmentListAccessor(private val desk: AttachmentDesk) {
    var value: List<AttachmentDesk.Attachment>?
        get() = desk.attachments.value
        set(v) {
            desk.attachments.set(v ?: emptyList())
        }
}

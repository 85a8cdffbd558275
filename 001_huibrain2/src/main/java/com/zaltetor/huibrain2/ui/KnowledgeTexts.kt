/*
 * Holds the user-visible strings of the knowledge-base page. Entries containing {n} or {title} are
 * templates, and callers must substitute those placeholders themselves.
 */
package com.zaltetor.huibrain2.ui

/** 知识库页的全部可见文字。 */
object KnowledgeTexts {
    const val TITLE = "知识库"
    const val EMPTY_HINT = "还没有投喂过资料"
    const val PINNED_MARK = "★"
    const val CHUNK_COUNT = "{n} 段"              // {n} = 段落数
    const val PENDING_MARK = "目录整理中"
    const val MISSING_INDEX = "{n} 段待建索引"
    const val LABEL_PIN = "设为常驻"
    const val LABEL_UNPIN = "取消常驻"
    const val LABEL_DELETE = "删除"
    const val LABEL_CANCEL = "取消"
    const val LABEL_CLOSE = "关闭"
    const val DELETE_TITLE = "删除这份资料？"
    const val DELETE_MESSAGE = "《{title}》，共 {n} 段。删掉之后小慧就查不到它了。"
}

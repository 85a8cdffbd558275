/*
 * Holds the user-visible strings of the memory-management page: empty and add hints, edit and save
 * labels, and a delete dialog that offers either forgetting an entry or marking it wrong.
 */
package com.zaltetor.huibrain2.ui

/** 记忆管理页的全部可见文字。 */
object MemoryTexts {
    const val TITLE = "记忆管理"
    const val EMPTY_HINT = "小慧还没有记住任何事情"
    const val LABEL_ADD = "＋ 添加一条记忆"
    const val ADD_HINT = "写下您想让小慧记住的事"
    const val LABEL_EDIT = "修改"
    const val LABEL_DELETE = "删除"
    const val LABEL_SAVE = "保存"
    const val LABEL_CANCEL = "取消"
    const val LABEL_CLOSE = "关闭"
    const val DELETE_TITLE = "这条记忆怎么处理？"
    const val LABEL_FORGET = "忘掉"
    const val LABEL_REJECT = "这是错的"

    // 徽章：记忆的来源
    const val SOURCE_INFERRED = "小慧推断的"
    const val SOURCE_STATED = "您自己说的"
    const val SOURCE_REJECTED = "已标记为错误"
}

/*
 * Gathers the chat screen's fixed strings as compile-time constants, from the input placeholder
 * and empty state through attachment guidance, the pause dialog, the export error and the copy
 * menu.
 */
package com.zaltetor.huibrain2.ui

/** 聊天界面的文案：摆到界面上的常量文字（输入提示、按钮文字、弹窗文字、导出失败提示等）一律从这里取。 */
object ChatScreenTexts {
    /**
     * Placeholder text for the message input.
     */
    const val HINT_INPUT = "跟小慧说点什么吧……"
    const val APP_TITLE = "小慧（huibrain）"
    const val HINT_EMPTY = "还没有对话，说句话开始吧"

    // 用户发送文档后的引导语
    const val HINT_ATTACHMENT_GUIDE = "关于这次发送的文档您有什么话要对我讲吗？小慧能给您更精准更快速的回复哦。"

    // 「重新编辑」/「重新发送」按钮文字
    const val LABEL_RESUME_EDIT = "重新编辑"
    const val LABEL_RESUME_SEND = "重新发送"

    /** 「知道了」按钮字。 */
    const val LABEL_GOT_IT = "知道了"

    /** 「取消」按钮字。 */
    const val LABEL_CANCEL = "取消"

    /** 「继续」按钮字。 */
    const val LABEL_CONTINUE = "继续"

    /** 「取消任务」按钮字。 */
    const val LABEL_CANCEL_TASK = "取消任务"

    /** 暂停后的选择弹窗标题。 */
    const val PAUSE_DIALOG_TITLE = "要继续，还是取消这次任务？"

    /** 暂停后的选择弹窗正文。 */
    const val PAUSE_DIALOG_MESSAGE =
        "小慧还在处理这次请求。选「继续」就当没点过暂停；选「取消任务」会真正终止，这一轮对话不会留下任何记录。"

    /** 导出失败提示。 */
    const val EXPORT_FAILED = "对不起！这份材料没能导出成功，请稍后再试。"

    /** 菜单项：复制 / 取消。 */
    const val MENU_COPY = "复制"
    /**
     * Same text as LABEL_CANCEL, kept as a separate constant for the menu.
     */
    const val MENU_CANCEL = "取消"
}

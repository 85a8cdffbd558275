/*
 * Holds the fixed Chinese strings for the knowledge-feed page. These cover a footer note on the
 * 100-image and 100-PDF-page limits, mixed feeding and background running, and tab labels. They
 * also include the text input hint and the button and dialog captions for confirming, retrying,
 * continuing, finishing or leaving a feed.
 */
package com.zaltetor.huibrain2.ui

object FeedPageTexts {

    // ── 投喂页提示常量
    /** 投喂页底部提示文字。 */
    const val FEED_FOOTER_NOTE = "您好！欢迎来到知识投喂入口界面，这里投喂图片一次最大限度为100张，PDF是按内含页数计算，一次最大投喂限量也是100页。另外，如果文档质量较高，这里支持“混合投喂”方式，所谓“混合投喂”是指一次投喂中可以连续不间断地投喂图片、PDF和文本内容，但如果文档质量不高尽量不要选择混合投喂模式，因为一旦内容识别不全或整页漏失处理起来比较麻烦；除了混合投喂模式，这里还支持投喂进程后台运行的方式，您可以离开界面进行其他操作。\n\n另外，当系统告诉您所投内容存在识别不全或页数缺失时，您可以前往聊天框找小慧帮忙处理，只要将投喂内容具体来源、所缺内容全文及页码等信息告诉小慧她便会帮您进行完整补库，这点您不必担心。"
    /** 投喂页 tab 标签。 */
    const val LABEL_FEED_TEXT = "投喂文本"
    const val LABEL_FEED_IMAGE = "图片"
    const val LABEL_FEED_PDF = "PDF"
    const val LABEL_FEED_DOCUMENT = "文档"
    const val HINT_FEED_TEXT = "把要长期保存的文字贴在这里"
    /** 投喂文本 tab 的提交钮文字。 */
    const val LABEL_FEED_TEXT_CONFIRM = "投喂"
    const val FEED_UNNAMED = "这份文件"
    const val FEED_CONFIRM_TITLE = "投喂这份资料？"
    const val LABEL_FEED_CONFIRM = "投喂"
    const val FEED_FLOW_SUCCESS = "知识投喂成功"
    const val LABEL_FEED_BACKGROUND = "后台处理"
    const val LABEL_FEED_CONTINUE = "继续投喂"
    const val LABEL_FEED_FINISH = "结束投喂"
    const val LABEL_FEED_RETRY = "重试"
    const val LABEL_FEED_EXIT = "退出投喂"
    const val FIXED_LABEL = "后台任务进行中"
}

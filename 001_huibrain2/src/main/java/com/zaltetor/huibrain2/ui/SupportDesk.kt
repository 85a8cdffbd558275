/*
 * Turns a model-written letter to the developers into something the user sends or discards, and
 * rebuilds that letter's card from stored tool trace rows. A tool call row with roundIndex above
 * zero and summary TOOL_SHOWN carries the draft in its argumentsJson, while outcomeSummary and
 * outcomeJson produce the summary and arguments for a result row at roundIndex 0. cardOf reads
 * both kinds of row back for one turn, and collapsedLine shrinks a finished card to a single line.
 * The OUTCOME_* strings serve as both the stored value and the match key, so renaming one turns
 * existing rows back into drafts.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.data.ToolTrace
import org.json.JSONObject

/** 写信给开发工程师：模型在回复里起草一封信，挂在气泡下面，用户自己点「发送」才发出。
 *  本对象是这件事的纯逻辑部分：界面文案、信稿截断、卡片状态与结果摘要的判定。 */
object SupportDesk {

    /** 工具名。 */
    const val TOOL = "write_to_developer"

    /** 每天可发信数（用于提示）。 */
    const val DAILY_LIMIT = 3

    /** 工具结果摘要：信稿已附在回复下面，等用户决定是否发送。 */
    const val TOOL_SHOWN =
        "信稿已经附在你这条回复的下面，等用户查看并决定是否发送；用户点了发送信才会发出。"

    /** 同一轮第二次调用时的摘要。 */
    const val TOOL_ONE_PER_TURN = "这一轮已经写过一封信了，请用户先处理附在下面的那一封。"

    /** 主题上限。 */
    const val SUBJECT_MAX = 30

    /** 信件正文上限。 */
    const val BODY_MAX = 3000

    /** 终局行所在的 roundIndex。 */
    const val OUTCOME_ROUND = 0

    // ---- 发信对话框文案 ----
    const val DIALOG_TITLE = "写给开发工程师的信"
    const val DIALOG_NOTE = "发送前请看一眼，信里有不想让我们看到的内容可以直接删改。"
    const val LABEL_EMAIL = "回复邮箱"
    const val HINT_EMAIL = "工程师会把回复发到这个邮箱"
    const val LABEL_SUBJECT = "主题"
    const val BTN_SEND = "发送"
    /**
     * SENT, FAILED and LIMIT are the three messages for a send attempt, and BAD_EMAIL goes with a
     * false result from emailOk.
     */
    const val SENT = "信已发出，工程师会尽快回复到您的邮箱。"
    const val FAILED = "信没能发出去，请稍后再试。"
    const val LIMIT = "今天已经发了3封信，请明天再发；着急的话，也可以直接发邮件到 service@mail.example。"
    const val BAD_EMAIL = "请填写正确的邮箱地址。"

    // ---- 折叠卡片的单行文案 ----
    const val LINE_SENT = "【已发送邮件】"
    /**
     * Only finished cards use these heads, because a DRAFT card is never collapsed.
     */
    const val LINE_CANCELLED = "【未发出邮件】"
    const val LINE_FAILED = "【发送失败邮件】"
    const val CARD_SEP = "· "

    /** 邮箱地址是否像样（去掉首尾空白后校验）。 */
    fun emailOk(email: String): Boolean = AuthRules.emailLooksRight(email.trim())

    /** 去掉首尾空白后，主题按 [SUBJECT_MAX]、正文按 [BODY_MAX] 截断成一封信。 */
    fun letterOf(subject: String, body: String): Letter =
        Letter(subject.trim().take(SUBJECT_MAX), body.trim().take(BODY_MAX))

    /** 信件内容——卡片渲染与发信共用。 */
    data class Letter(val subject: String, val body: String)

    /** 终态卡片折叠后的一行；待发态不折叠，返回空串。 */
    fun collapsedLine(c: Card): String {
        // These heads repeat the text of LINE_SENT, LINE_CANCELLED and LINE_FAILED as literals, so
        // editing those constants alone leaves this output unchanged.
        val head = when (c.state) {
            CardState.SENT -> "【已发送邮件】"
            CardState.CANCELLED -> "【未发出邮件】"
            CardState.FAILED -> "【发送失败邮件】"
            // The return inside the when leaves with "" for a draft, and the exhaustive when over
            // the enum makes any new CardState fail to compile until it is handled here.
            CardState.DRAFT -> return ""
        }
        // isBlank also drops whitespace-only subjects from a Card not built through letterOf. For
        // example, subject "退款" gives "【已发送邮件】· 退款", and a blank subject gives just "【已发送邮件】".
        return if (c.letter.subject.isBlank()) head else "$head· ${c.letter.subject}"
    }

    /** 卡片四态。 */
    enum class CardState { DRAFT, SENT, CANCELLED, FAILED }

    /** 一轮回复下面的信稿卡片。 */
    data class Card(
        val turnId: String,
        val letter: Letter,
        val email: String?,
        val state: CardState,
    )

    /** 终局行摘要——既是落账值（resultSummary），也是 [cardOf] 识别终态的依据。 */
    const val OUTCOME_SENT = "已发出"
    /**
     * Each outcome text must stay unique, because cardOf maps them back to states one to one.
     */
    const val OUTCOME_CANCELLED = "这封信没有发出"
    const val OUTCOME_FAILED = "没能发出，点开可以修改后重发"

    /** 态 → 摘要；待发态没有结果，调用即报错。 */
    fun outcomeSummary(state: CardState): String = when (state) {
        // This mapping and the when in cardOf are inverses, so a changed or added state needs
        // edits in both places.
        CardState.SENT -> OUTCOME_SENT
        CardState.CANCELLED -> OUTCOME_CANCELLED
        CardState.FAILED -> OUTCOME_FAILED
        // error throws IllegalStateException, so callers must only pass a finished state.
        CardState.DRAFT -> error("待发不记结果")
    }

    /** 终局行的 argumentsJson：用户最终的主题、正文和去掉首尾空白的联系邮箱。 */
    fun outcomeJson(letter: Letter, email: String): String =
        JSONObject()
            .put("subject", letter.subject)
            .put("body", letter.body)
            .put("contact_email", email.trim())
            .toString()

    /** 从一回合的工具账重建卡片。没有信稿调用行（roundIndex>0 且摘要为 [TOOL_SHOWN]）→ null。
     *  取 roundIndex==0 里最晚的一行作终局：摘要是三种结果之一才认，否则按待发处理，
     *  用原调用行里的信稿；认出终局时信件和邮箱取自终局行。 */
    fun cardOf(turnId: String, traces: List<ToolTrace>): Card? {
        // A repeated call in the same turn is stored with TOOL_ONE_PER_TURN as its summary, so the
        // equality test skips it and keeps the row that showed the letter. The first match in list
        // order is taken.
        val call = traces.firstOrNull { it.roundIndex > 0 && it.resultSummary == TOOL_SHOWN }
            ?: return null
        // Malformed JSON becomes null here, and a missing key gives optString's empty string, so a
        // broken row still yields a card with an empty letter.
        val draftJson = runCatching { JSONObject(call.argumentsJson) }.getOrNull()
        val draft = letterOf(
            draftJson?.optString("subject").orEmpty(),
            draftJson?.optString("body").orEmpty(),
        )
        // When rows share startedAt, id breaks the tie, and the larger id is taken as later. For
        // example, a FAILED row and then a SENT row for a resent letter leave the card SENT.
        val outcome = traces.filter { it.roundIndex == 0 }
            .maxWithOrNull(compareBy({ it.startedAt }, { it.id }))
            ?: return Card(turnId, draft, null, CardState.DRAFT)
        // An unrecognised summary falls back to the original draft letter and ignores whatever the
        // outcome row's arguments hold.
        val state = when (outcome.resultSummary) {
            OUTCOME_SENT -> CardState.SENT
            OUTCOME_CANCELLED -> CardState.CANCELLED
            OUTCOME_FAILED -> CardState.FAILED
            else -> return Card(turnId, draft, null, CardState.DRAFT)
        }
        // The outcome's subject and body go through letterOf again, so they are trimmed and cut to
        // SUBJECT_MAX and BODY_MAX even if the stored JSON is longer.
        val o = runCatching { JSONObject(outcome.argumentsJson) }.getOrNull()
        // A missing or blank contact_email becomes null rather than "", so the card's email
        // matches the draft case.
        return Card(
            turnId,
            letterOf(o?.optString("subject").orEmpty(), o?.optString("body").orEmpty()),
            o?.optString("contact_email").orEmpty().ifBlank { null },
            state,
        )
    }

    /** 用户指南页正文：把三篇说明按「【标题】正文」串起来。 */
    fun guideText(): String = listOf(
        "帮助中心" to HelpTexts.BODY,
        "关于小慧——使用须知" to AboutTexts.BODY,
        "数据安全——用户必知" to "### \u4e00\u3001\u60a8\u7684\u8d44\u6599\u53ea\u5728\u60a8\u81ea\u5df1\u7684\u8bbe\u5907\u4e0a\n\n\u4e0e\u8bb8\u591a App \u628a\u6570\u636e\u5b58\u5728\u4e91\u7aef\u4e0d\u540c\uff0c\u60a8\u5728\u5c0f\u6167\u4e0a\u7684\u804a\u5929\u8bb0\u5f55\u3001\u8bb0\u5fc6\u3001\u77e5\u8bc6\u5e93\u548c\u9879\u76ee\u8d44\u6599\uff0c\u53ea\u5b58\u5728\u60a8\u81ea\u5df1\u7684\u624b\u673a\u548c\u7535\u8111\u4e0a\uff0c\u6211\u4eec\u7684\u670d\u52a1\u5668\u4e0d\u4fdd\u5b58\uff0c\u4e5f\u6ca1\u6709\u4e91\u7aef\u5907\u4efd\u3002\u670d\u52a1\u5668\u4e0a\u53ea\u6709\u60a8\u7684\u8d26\u53f7\u3001\u4f59\u989d\u3001\u7528\u91cf\u548c\u5145\u503c\u8bb0\u5f55\u3002\n\n\u6240\u4ee5\uff0c\u624b\u673a\u6216\u7535\u8111\u4e00\u65e6\u4e22\u5931\u3001\u635f\u574f\uff0c\u6216\u8005\u4e0a\u9762\u7684\u5c0f\u6167\u8d44\u6599\u88ab\u6e05\u9664\uff0c\u8fd9\u4e9b\u8d44\u6599\u90fd\u65e0\u6cd5\u6062\u590d\u3002\u8bf7\u60a8\u517b\u6210\u5b9a\u671f\u5907\u4efd\u7684\u4e60\u60ef\uff1a\n\n1. \u624b\u673a\u5728\u8bbe\u7f6e\u91cc\u7684\u201c\u6362\u624b\u673a\u201d\u5bfc\u51fa\u5907\u4efd\u6587\u4ef6\uff0c\u7535\u8111\u5728\u8bbe\u7f6e\u91cc\u7684\u201c\u6570\u636e\u8fc1\u79fb\u201d\u5bfc\u51fa\u5168\u90e8\u8d44\u6599\u3002\n2. \u7535\u8111\u4e0a\u7684\u201c\u6587\u6863\\\u5c0f\u6167\u9879\u76ee\u201d\u6587\u4ef6\u5939\u4e0d\u5728\u5907\u4efd\u91cc\uff0c\u8bf7\u53e6\u5916\u6574\u4e2a\u590d\u5236\u4e00\u4efd\uff1b\u4ee5\u524d\u753b\u7684\u56fe\u7247\u548c\u505a\u597d\u7684\u6587\u4ef6\u4e5f\u4e0d\u5728\u5907\u4efd\u91cc\uff0c\u9700\u8981\u7684\u8bf7\u53e6\u5916\u4fdd\u5b58\u3002\n3. \u5907\u4efd\u8981\u5b58\u5230\u79fb\u52a8\u786c\u76d8\u3001U \u76d8\u7b49\u522b\u7684\u8f7d\u4f53\u4e0a\uff0c\u4e0d\u8981\u53ea\u7559\u5728\u672c\u673a\u3002\n4. \u5907\u4efd\u6587\u4ef6\u6ca1\u6709\u52a0\u5bc6\uff0c\u8c01\u62ff\u5230\u90fd\u80fd\u5bfc\u5165\u67e5\u770b\uff0c\u8bf7\u50cf\u4fdd\u7ba1\u5b58\u6298\u4e00\u6837\u4fdd\u7ba1\u597d\u3002\n\n### \u4e8c\u3001\u5f00\u542f\u5e94\u7528\u9501\uff0c\u9632\u6b62\u8d44\u6599\u5916\u6cc4\n\n\u4e3a\u4e86\u4e0d\u8ba9\u4ed6\u4eba\u770b\u5230\u60a8\u7684\u8d44\u6599\uff0c\u5c0f\u6167\u8bbe\u6709\u5e94\u7528\u9501\uff0c\u5f3a\u70c8\u5efa\u8bae\u60a8\u5f00\u542f\uff08\u5728\u8d26\u53f7\u7ba1\u7406\u91cc\u7684\u201c\u5e94\u7528\u9501\u201d\uff09\uff1a\n\n1. \u5f00\u542f\u540e\uff0c\u7535\u8111\u9501\u5c4f\u3001\u4f11\u7720\u3001\u5173\u673a\u4e4b\u540e\uff0c\u6216\u5728\u624b\u673a\u4e0a\u70b9\u4e86\u201c\u9501\u5b9a\u9000\u51fa\u201d\u4e4b\u540e\uff0c\u518d\u6b21\u8fdb\u5165\u5c0f\u6167\u987b\u7528\u89e3\u9501\u5bc6\u7801\u6216\u6307\u7eb9\u89e3\u9501\uff1b\u7535\u8111\u7aef\u53ea\u652f\u6301\u89e3\u9501\u5bc6\u7801\u3002\n2. \u89e3\u9501\u5bc6\u7801\u8bf7\u4e0d\u8981\u4e0e\u624b\u673a\u9501\u5c4f\u5bc6\u7801\u6216\u7535\u8111\u5f00\u673a\u5bc6\u7801\u76f8\u540c\uff0c\u5426\u5219\u62ff\u5230\u60a8\u8bbe\u5907\u7684\u4eba\u4e5f\u80fd\u6253\u5f00\u5c0f\u6167\u3002\n3. \u89e3\u9501\u5bc6\u7801\u8fde\u7eed\u8f93\u9519 10 \u6b21\uff0c\u5c0f\u6167\u4f1a\u5224\u5b9a\u8fd9\u53f0\u8bbe\u5907\u5df2\u4e0d\u5728\u60a8\u624b\u4e2d\uff0c\u6e05\u9664\u8fd9\u53f0\u8bbe\u5907\u4e0a\u7684\u5c0f\u6167\u8d44\u6599\uff08\u7535\u8111\u4e0a\u8fde\u540c\u201c\u6587\u6863\\\u5c0f\u6167\u9879\u76ee\u201d\u6587\u4ef6\u5939\uff09\uff0c\u4ee5\u514d\u8d44\u6599\u5916\u6cc4\u3002\u8fd9\u4e5f\u662f\u5907\u4efd\u5fc5\u987b\u505a\u597d\u7684\u539f\u56e0\u3002\n4. \u5e94\u7528\u9501\u7ba1\u7684\u662f\u201c\u6253\u5f00\u5c0f\u6167\u201d\u8fd9\u9053\u95e8\uff0c\u6321\u4e0d\u4f4f\u522b\u4eba\u76f4\u63a5\u62f7\u8d70\u8bbe\u5907\u4e0a\u7684\u6587\u4ef6\u3002\u8bf7\u540c\u65f6\u7ed9\u624b\u673a\u8bbe\u597d\u9501\u5c4f\u5bc6\u7801\u3001\u7ed9\u7535\u8111\u8bbe\u597d\u5f00\u673a\u5bc6\u7801\u3002",
    ).joinToString("\n\n") { (title, body) -> "【$title】\n$body" }
}

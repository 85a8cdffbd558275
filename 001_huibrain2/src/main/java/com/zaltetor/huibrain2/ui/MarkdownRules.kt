/*
 * Shared regexes and a key helper for Markdown rendering. The structural patterns are anchored
 * with ^ and $, so they match one line at a time.
 */
package com.zaltetor.huibrain2.ui

/**
 * Markdown 渲染规则：内联标记（粗体/代码/链接）与结构块（标题/引用/列表/分隔线/代码围栏/图）的正则。
 */
object MarkdownRules {
    /**
     * Non-greedy, so "**a** and **b**" yields two matches instead of one spanning both.
     */
    val BOLD = Regex("""\*\*(.+?)\*\*""")
    val CODE = Regex("`([^`]+)`")
    val LINK = Regex("""\[([^\]]+)\]\(([^)]+)\)""")
    val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
    val QUOTE = Regex("""^>\s?(.*)$""")
    val BULLET = Regex("""^[-*+]\s+(.*)$""")
    /**
     * Whitespace must follow the marker, so "1.item" is not treated as a list item.
     */
    val ORDERED = Regex("""^(\d+[.、])\s+(.*)$""")
    val RULE = Regex("""^[-*_]{3,}$""")
    const val FENCE = "```"

    /** 图表标记：`[图表: ...]` / `[chart: ...]`。 */
    val CHART_MARK = Regex("""\[\s*(?:图表|chart)\s*[:：]\s*([^\]]*)\]""")

    /** 内容图标记：`[内容图: ...]` / `[img: ...]`。 */
    val IMAGE_MARK = Regex("""\[\s*(?:内容图|img)\s*[:：]\s*([^\]]*)\]""")

    /** 从内容图标记的描述文字里提取 key（括号标注之前的部分）。
        例：`腮腺基本解剖（参考图）` → `腮腺基本解剖`。 */
    fun imageKeyOf(desc: String): String =
        desc.substringBefore('（').substringBefore('(').trim()
}

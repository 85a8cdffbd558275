/*
 * Turns web search results and fetched pages into Chinese display text. formatItems numbers each
 * search item and joins its labeled metadata, link and content into blocks separated by blank
 * lines; formatPage returns a fixed message for a failed or empty page, otherwise it lays out the
 * title, link and body plus a note on how much of the page was kept.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.SearchItem
import com.zaltetor.huibrain2.model.WebPage

/**
 * 联网结果的中文呈现（纯函数）：搜索项列表、网页正文以及读取失败原因码。
 */
object WebSearchTexts {
    const val ITEM_HEAD = "第 %d 条：%s"
    const val LABEL_SITE = "网站："
    const val LABEL_DATE = "日期："
    const val LABEL_AUTHORITY = "权威性："
    const val LABEL_LINK = "链接："
    const val LABEL_CONTENT = "相关内容："

    // 权威等级 S/A/B/C/UK → 中文
    val AUTHORITY_ZH = mapOf("S" to "很高", "A" to "较高", "B" to "一般", "C" to "较低", "UK" to "未评级")
    private val URL_OK = Regex("^https?://[^\\s/?#]+", RegexOption.IGNORE_CASE)

    /**
     * Positional args: 1 is the page's total length, 2 is how many characters are shown.
     */
    const val PAGE_PICKED = "（这一页全文共 %1\$d 字，这里按你要找的内容挑出了最相关的 %2\$d 字，中间有省略。）"
    const val PAGE_HEAD_ONLY = "（这一页全文共 %1\$d 字，没找到与你要找的内容对得上的段落，这里给的是开头的 %2\$d 字。）"
    const val PAGE_BAD_URL = "这个网址格式不对，读取不了；只能读 http 或 https 开头的完整网址。"
    const val PAGE_NO_CONTENT = "这个网页没有可以读取的正文。"
    const val PAGE_RISKY = "这个网址被判定有安全风险，读取不了。"
    const val PAGE_TIMEOUT = "这个网页在限定时间里没能打开，可能是网址有误，或者对方网站暂时没有响应。"

    /**
     * Trimming first keeps leading spaces from defeating the ^ anchor.
     */
    fun urlLooksOk(url: String): Boolean = URL_OK.containsMatchIn(url.trim())

    fun authorityZh(raw: String): String {
        // Blank becomes the unrated label; "a" maps via uppercase to 较高, and an unknown grade
        // comes back as the trimmed raw text.
        val k = raw.trim(); if (k.isEmpty()) return AUTHORITY_ZH.getValue("UK")
        return AUTHORITY_ZH[k.uppercase()] ?: k
    }

    private const val GAP = "　"

    fun formatItems(items: List<SearchItem>): String = items.mapIndexed { i, it ->
        buildString {
            // Items are numbered from 1, not from the list index.
            append(ITEM_HEAD.format(i + 1, it.title)).append('\n')
            val meta = buildList {
                if (it.siteName.isNotBlank()) add(LABEL_SITE + it.siteName)
                if (it.date.isNotBlank()) add(LABEL_DATE + it.date)
                // Authority is always added, so the metadata line is never empty.
                add(LABEL_AUTHORITY + authorityZh(it.authority))
            }
            append(meta.joinToString(GAP)).append('\n')
            append(LABEL_LINK).append(it.url).append('\n')
            append(LABEL_CONTENT).append(it.text)
        }
    }.joinToString("\n\n")

    // 未知原因码一律按超时/打不开处理
    fun failureText(code: String): String = when (code) {
        "bad_url" -> PAGE_BAD_URL
        "risky" -> PAGE_RISKY
        "no_content" -> PAGE_NO_CONTENT
        else -> PAGE_TIMEOUT
    }

    fun formatPage(page: WebPage): String {
        val failed = page.failed
        // A failure code wins even when text is present.
        if (failed != null) return failureText(failed)
        if (page.text.isBlank()) return PAGE_NO_CONTENT
        val sb = StringBuilder()
        if (page.title.isNotBlank()) sb.append(page.title).append('\n')
        if (page.url.isNotBlank()) sb.append(LABEL_LINK).append(page.url).append('\n')
        sb.append('\n').append(page.text)
        when (page.picked) {
            true -> sb.append("\n\n").append(PAGE_PICKED.format(page.totalChars, page.givenChars))
            false -> sb.append("\n\n").append(PAGE_HEAD_ONLY.format(page.totalChars, page.givenChars))
            else -> Unit // 未标记是否挑选：不附加说明
        }
        return sb.toString()
    }
}

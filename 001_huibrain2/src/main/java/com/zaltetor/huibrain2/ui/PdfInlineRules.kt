/*
 * Converts one string of inline markup into ordered styled runs in three passes. Links are first
 * replaced by their visible text. Backtick code spans are then unwrapped, with each character
 * flagged as monospace or not. Finally, bold markers are stripped from that result while each
 * character keeps its monospace flag. Parallel per-character flag lists carry the state until the
 * last pass groups equal neighbours into runs.
 */
package com.zaltetor.huibrain2.ui

/**
 * PDF 导出的行内标记解析：把链接折成可见文字，并把行内 code（等宽）/ bold 切成带属性的 [Run]。
 *
 * 切段顺序：先折链接 → 再拆 code → 最后在结果上识别 bold；返回值是有序的连续段，
 * 每段带 `bold` / `mono` 布尔标记。
 */
object PdfInlineRules {

    /** 一段带样式文本。相邻段属性不同即切开，绝不丢字符。 */
    data class Run(val text: String, val bold: Boolean, val mono: Boolean)

    /** 把 [text] 按 bold/code/link 切成有序段。 */
    fun runs(text: String): List<Run> {
        // 0) 链接折成可见文字（由 PdfMarkdownRules.linkText 决定）。
        val linked = MarkdownRules.LINK.replace(text) { PdfMarkdownRules.linkText(it.groupValues[1], it.groupValues[2]) }
        // 1) 拆 code（等宽），去掉反引号，逐字符记录是否等宽
        val codeText = StringBuilder()
        /**
         * codeFlags stays index-aligned with codeText; the bold pass reads it by index into plain.
         */
        val codeFlags = ArrayList<Boolean>()
        fun addPlain(s: String) = s.forEach { codeText.append(it); codeFlags.add(false) }
        fun addCode(s: String) = s.forEach { codeText.append(it); codeFlags.add(true) }
        var codeCursor = 0
        for (m in MarkdownRules.CODE.findAll(linked)) {
            // Text between matches is plain. Only group 1 of each match is kept, which drops the
            // backticks.
            addPlain(linked.substring(codeCursor, m.range.first))
            addCode(m.groupValues[1])
            codeCursor = m.range.last + 1
        }
        addPlain(linked.substring(codeCursor))

        // 2) 在 codeText 上识别 bold（**x**），保留每个字符原有的等宽标记。
        val plain = codeText.toString()
        val finalText = StringBuilder()
        val finalCode = ArrayList<Boolean>()
        val finalBold = ArrayList<Boolean>()
        var at = 0
        /**
         * Bold is matched after the backticks are removed, so bold markers inside a code span also
         * produce bold characters.
         */
        for (m in MarkdownRules.BOLD.findAll(plain)) {
            val start = m.range.first
            for (i in at until start) {
                finalText.append(plain[i]); finalCode.add(codeFlags[i]); finalBold.add(false)
            }
            // Only group 1 characters are copied, so the bold delimiters are dropped.
            for (i in m.groups[1]!!.range) {
                finalText.append(plain[i]); finalCode.add(codeFlags[i]); finalBold.add(true)
            }
            at = m.range.last + 1
        }
        for (i in at until plain.length) {
            finalText.append(plain[i]); finalCode.add(codeFlags[i]); finalBold.add(false)
        }

        // 3) 把相邻同属性字符合并成段
        val runs = ArrayList<Run>()
        /**
         * Empty text yields an empty list.
         */
        if (finalText.isEmpty()) return runs
        var runStart = 0
        /**
         * The loop runs up to the length inclusive, so the final run is flushed at i == length.
         * For example, "a`b`" gives the flags [plain, mono], which yields Run("a") and then a mono
         * Run("b").
         */
        for (i in 1..finalText.length) {
            val boundary = i == finalText.length ||
                finalBold[i] != finalBold[runStart] ||
                finalCode[i] != finalCode[runStart]
            if (boundary && i > runStart) {
                runs.add(Run(finalText.substring(runStart, i), finalBold[runStart], finalCode[runStart]))
                runStart = i
            }
        }
        return runs
    }
}

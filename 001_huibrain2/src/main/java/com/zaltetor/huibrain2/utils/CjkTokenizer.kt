package com.zaltetor.huibrain2.utils

/**
 * 全文检索分词：汉字连续段切成相邻双字（只有一个字时保留该字），其他字母数字连续段整体作为一个词，
 * 一律小写，以空格连接，交给 FTS4 的 simple 分词器。
 */
object CjkTokenizer {
    /** 入库用：按原顺序给出全部词（可重复），例如 "知识库 Hello" → "知识 识库 hello"。 */
    fun tokenize(text: String): String = tokens(text).joinToString(" ")

    /** 检索用：去重后的词各加双引号，以 OR 连接；没有词时返回 ""。 */
    fun buildMatchQuery(query: String): String =
        tokens(query).distinct().joinToString(" OR ") { "\"$it\"" }

    private fun tokens(text: String): List<String> {
        val out = ArrayList<String>()
        val run = StringBuilder()
        var runIsHan = false
        fun flush() {
            if (run.isEmpty()) return
            if (runIsHan && run.length > 1) {
                for (i in 0 until run.length - 1) out.add(run.substring(i, i + 2))
            } else {
                out.add(run.toString())
            }
            run.setLength(0)
        }
        for (ch in text.lowercase()) {
            val isHan = Character.UnicodeScript.of(ch.code) == Character.UnicodeScript.HAN
            val isWord = ch.isLetterOrDigit() && !isHan
            when {
                isHan -> { if (run.isNotEmpty() && !runIsHan) flush(); runIsHan = true; run.append(ch) }
                isWord -> { if (run.isNotEmpty() && runIsHan) flush(); runIsHan = false; run.append(ch) }
                else -> flush()
            }
        }
        flush()
        return out
    }
}

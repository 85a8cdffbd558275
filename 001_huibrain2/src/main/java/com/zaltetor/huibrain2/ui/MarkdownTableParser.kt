/*
 * Splits Markdown into an ordered list of plain-text and pipe-table blocks. split walks the lines
 * once and calls tryParseTableAt at each index. On success it flushes the buffered text as a Text
 * block, appends the Table, and resumes after the table. Otherwise the line joins the text buffer.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger

/**
 * Markdown 表格解析。
 *
 * 输入：markdown 文本，可能含管道表格。
 * 输出：[Block] 列表——Text（普通文字，含段落换行） + Table（带 header + 行表）。
 *
 * 识别规则：
 * 1. 行首是 `|` 且不止一个字符 → 当表格行
 * 2. 第二行是分隔行（如 `|---|---|` / `|——|——|`，只含 -/— / | / : / 空格）
 * 3. 之后连续行也当数据行
 * 4. 列数不一致时自动补空 / 截断
 * 5. 表格前后的普通文字按段落保留
 */
object MarkdownTableParser {

    sealed class Block {
        data class Text(val markdown: String) : Block()
        data class Table(val header: List<String>, val rows: List<List<String>>) : Block()
    }

    fun split(markdown: String): List<Block> {
        val lines = markdown.lines()
        val blocks = mutableListOf<Block>()
        val text = StringBuilder()
        var i = 0

        fun flushText() {
            // Only leading and trailing newlines are trimmed, so indentation survives. A blank
            // buffer adds no block, so adjacent tables get no empty Text between them.
            val t = text.toString().trim('\n')
            if (t.isNotBlank()) blocks.add(Block.Text(t))
            text.clear()
        }

        while (i < lines.size) {
            val tableStart = tryParseTableAt(lines, i)
            if (tableStart != null) {
                flushText()
                blocks.add(tableStart.first)
                i = tableStart.second
            } else {
                text.append(lines[i]).append('\n')
                i++
            }
        }
        flushText()
        return blocks
    }

    /** 若 start 处是表格起始（含分隔行），返回 (Table, 下一行下标) 否则 null。 */
    private fun tryParseTableAt(lines: List<String>, start: Int): Pair<Block.Table, Int>? {
        // A header needs a following divider line, so a pipe line on the last line stays as text.
        if (start + 1 >= lines.size) return null
        val headerLine = normalize(lines[start])
        val dividerLine = normalize(lines[start + 1])
        if (!looksLikeRow(headerLine)) return null
        if (!looksLikeDivider(dividerLine)) return null

        val header = splitCells(headerLine)
        if (header.isEmpty()) return null

        val rows = mutableListOf<List<String>>()
        var i = start + 2
        while (i < lines.size) {
            val row = normalize(lines[i])
            // The first non-pipe line, including a blank line, ends the table. It is not consumed
            // here and split handles it next.
            if (!looksLikeRow(row)) break
            val cells = splitCells(row)
            val aligned = when {
                // For example, a header of 3 cells and the row "|a|" give [a, "", ""].
                cells.size < header.size -> cells + List(header.size - cells.size) { "" }
                // 表格有一行比表头长 → 多出的截断
                cells.size > header.size -> {
                    FileLogger.w(TAG,
                        "表格有一行比表头长（${cells.size} 格 vs 表头 ${header.size} 格），多出的已截断")
                    cells.take(header.size)
                }
                else -> cells
            }
            rows.add(aligned)
            i++
        }
        // i points at the first line after the table, so split never re-reads table lines.
        return Block.Table(header, rows) to i
    }

    private fun normalize(line: String): String {
        // 全角 ｜ → 半角 | 兜底
        return line.trim().replace('｜', '|')
    }

    private fun looksLikeRow(line: String): Boolean = line.startsWith("|") && line.length > 1

    private fun looksLikeDivider(line: String): Boolean {
        // 必须含 - 或 — （分隔线主标记）；允许 | : 空格 -
        if (!line.contains('-') && !line.contains('—')) return false
        if (!line.contains('|')) return false
        // For example, "|:--|--:|" passes, while "|--|x|" fails because of the x.
        return line.all { it == '|' || it == '-' || it == '—' || it == ':' || it == ' ' }
    }

    private fun splitCells(line: String): List<String> {
        // 去首尾 | 后按 | 切；不处理 \| 转义
        val stripped = line.trim().removePrefix("|").removeSuffix("|")
        // "| a | b |" becomes [a, b], and "|a||b|" keeps an empty middle cell.
        return stripped.split('|').map { it.trim() }
    }

    private const val TAG = "MarkdownTableParser"
}

/*
 * Finds a result block marked by the open and close tags in model text, then splits the text
 * around it or strips the tags. scan turns the text into per-line records that note the markers,
 * skipping fenced code. split picks the block from those records, and join rebuilds text with
 * marker-only lines dropped.
 */
package com.zaltetor.huibrain2.ui

/** <结果>…</结果> 结果块的识别与剥离。
 *  标记按行识别：行首是 <结果> 即开，行尾是 </结果> 即收；代码块内不识别。
 *  流式时，最后一行若是尚未吐完的标记前缀，先藏起来不显示。 */
object ResultBlock {

    const val OPEN = "<结果>"
    const val CLOSE = "</结果>"

    data class Parts(val before: String, val result: String?, val after: String)

    /**
     * rest is the line with its markers removed and trimmed, or the untouched line when it carries
     * no marker.
     */
    private class Line(val text: String, val open: Boolean, val close: Boolean, val rest: String)

    /** 找出结果块并拆成 前文 / 结果 / 后文（标记已剥掉）。
     *  无结果块 → before=全文（已剥标记）、result=null。 */
    fun split(text: String, streaming: Boolean = false): Parts {
        val lines = scan(text, streaming)
        val o = lines.indexOfFirst { it.open }
        /**
         * Only the last close at or after the first open counts. E.g. lines hi, <结果>x, y</结果>, bye
         * give before hi, result x and y, and after bye.
         */
        val c = if (o < 0) -1 else lines.indexOfLast { it.close }.takeIf { it >= o } ?: -1
        if (o < 0) return Parts(join(lines), null, "")
        val end = if (c < 0) lines.size else c + 1          // 没有收尾标记：结果块一直到末尾
        val result = join(lines.subList(o, end))
        if (result.isBlank()) return Parts(join(lines), null, "")   // 标记之间全是空白 → 当没有结果块
        return Parts(join(lines.subList(0, o)), result, join(lines.subList(end, lines.size)))
    }

    /** 只剥掉结果块标记，保留内容。 */
    fun strip(text: String): String {
        // Every marker contains this suffix, so text without it has nothing to strip.
        if (!text.contains("结果>")) return text   // 快速路径
        return join(scan(text, false))
    }

    private fun scan(text: String, streaming: Boolean): List<Line> {
        var inCode = false
        val ls = text.lines()
        // 流式：最后一行是未吐完的标记前缀（且非完整标记）→ 先藏
        val last = ls.lastOrNull()?.trim().orEmpty()
        // A trailing fragment such as </结 (length 3) is hidden. A full close tag is five
        // characters long, so it is kept.
        val raw = if (streaming && last.startsWith("<") && last != "<结果>" && last.length < 5 &&
            ("<结果>".startsWith(last) || "</结果>".startsWith(last))) ls.dropLast(1) else ls
        return raw.map { s ->
            val t = s.trim()
            // Fence lines toggle the code state and are never read as markers themselves.
            if (t.startsWith("```")) { inCode = !inCode; Line(s, false, false, s) }
            else if (inCode) Line(s, false, false, s)            // 代码块内一律不识别
            else {
                var body = t
                // One line may both open and close: <结果>x</结果> leaves rest x.
                val open = body.startsWith(OPEN); if (open) body = body.removePrefix(OPEN).trim()
                val close = body.endsWith(CLOSE); if (close) body = body.removeSuffix(CLOSE).trim()
                if (!open && !close) Line(s, false, false, s) else Line(s, open, close, body)
            }
        }
    }

    /**
     * Marker-only lines vanish, so no blank line is left where a tag stood.
     */
    private fun join(lines: List<Line>): String =
        lines.filter { (!it.open && !it.close) || it.rest.isNotEmpty() }
            .joinToString("\n") { it.rest }.trim('\n')
}

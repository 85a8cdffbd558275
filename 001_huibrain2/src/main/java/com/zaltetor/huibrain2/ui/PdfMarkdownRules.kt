/*
 * Sorts one Markdown source line into a Line variant so the PDF renderer can style it. The caller
 * carries the code-block state: it passes inCodeBlock, and each Fence it receives toggles that
 * state. Checks run in a fixed order, so a line matching several patterns takes the first match.
 */
package com.zaltetor.huibrain2.ui

internal object PdfMarkdownRules {
    sealed interface Line {
        data object Fence : Line
        data class Code(val text: String) : Line
        data object Rule : Line
        data class Heading(val level: Int, val text: String) : Line
        data class Quote(val text: String) : Line
        data class Bullet(val text: String) : Line
        /**
         * Keeps marker and body apart so wrapped lines can indent under the lead; marker "1." and
         * body "x" give text "1. x" and lead "1. ".
         */
        data class Ordered(val marker: String, val body: String) : Line {
            val text: String get() = "$marker $body"
            val lead: String get() = "$marker "
        }
        data class Para(val text: String) : Line
    }

    /**
     * Trailing whitespace is cut first. The fence test comes before the code test, so a fence line
     * closes a block. Inside a block the leading indentation is kept. The heading level is the
     * length of the first captured group.
     */
    fun classify(raw: String, inCodeBlock: Boolean): Line {
        val line = raw.trimEnd()
        if (line.trimStart().startsWith("```")) return Line.Fence
        if (inCodeBlock) return Line.Code(line)
        if (MarkdownRules.RULE.matches(line.trim())) return Line.Rule
        MarkdownRules.HEADING.find(line.trimStart())?.let {
            return Line.Heading(it.groupValues[1].length, it.groupValues[2])
        }
        MarkdownRules.QUOTE.find(line.trimStart())?.let { return Line.Quote(it.groupValues[1]) }
        MarkdownRules.BULLET.find(line.trimStart())?.let { return Line.Bullet(it.groupValues[1]) }
        MarkdownRules.ORDERED.find(line.trimStart())?.let {
            return Line.Ordered(it.groupValues[1], it.groupValues[2])
        }
        return Line.Para(line)
    }

    /**
     * Any level other than 1 to 3, including zero or negative values, gets the smallest scale,
     * 1.05.
     */
    fun headScale(level: Int): Float = when (level) {
        1 -> 1.45f
        2 -> 1.28f
        3 -> 1.15f
        else -> 1.05f
    }
    /**
     * Uses full-width parentheses, so label "官网" with a URL yields "官网（URL）".
     */
    fun linkText(label: String, url: String): String = "$label（$url）"
    /**
     * Sixteen em dashes, which also satisfy the three-or-more em dash test in
     * PdfLayout.keepWithNext.
     */
    const val RULE_TEXT = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014"
    const val RULE_SCALE = 0.9f
    const val CODE_BG = "#F2F4F7"
    const val QUOTE_LINE = "#C3CCD6"
    const val MONO_FAMILY = "monospace"
    const val BULLET_CHAR = "●  "
    const val BULLET_GAP = 22
}

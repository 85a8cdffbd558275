/*
 * Holds a string with one CharStyle per character, so the paginator can split styled text at any
 * character index. The Builder appends runs that share a style.
 */
package com.zaltetor.huibrain2.ui

/** 桌面端的带样式文本：字串加逐字样式，分页时可按字符位置切分。 */
internal class DesktopText(
    private val text: String,
    private val styles: Array<CharStyle>,
) : CharSequence {

    init {
        // Every character must have exactly one style.
        require(text.length == styles.size)
    }

    override val length: Int get() = text.length
    override fun get(index: Int): Char = text[index]

    /**
     * Slicing copies the matching range of styles, so each half keeps its formatting.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): DesktopText =
        DesktopText(text.substring(startIndex, endIndex), styles.copyOfRange(startIndex, endIndex))

    override fun toString(): String = text

    fun styleAt(index: Int): CharStyle = styles[index]

    class Builder {
        private val sb = StringBuilder()
        private val st = ArrayList<CharStyle>()
        val length: Int get() = sb.length
        fun append(s: String, style: CharStyle): Builder {
            sb.append(s)
            // Records one style entry per appended character, which keeps the lengths equal for
            // build.
            repeat(s.length) { st.add(style) }
            return this
        }
        fun build(): DesktopText = DesktopText(sb.toString(), st.toTypedArray())
    }
}

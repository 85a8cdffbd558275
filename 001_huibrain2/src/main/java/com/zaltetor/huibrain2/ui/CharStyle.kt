package com.zaltetor.huibrain2.ui

/** 内联 markdown 渲染的单个代码点的渲染态：字号缩放 + 粗体 + 等宽 + 是否铺浅底 + 所属段落种类。 */
data class CharStyle(
    val scale: Float = 1f,
    val bold: Boolean = false,
    val mono: Boolean = false,
    val codeBg: Boolean = false,     // 行内代码铺浅底
    val para: ParaKind = ParaKind.NONE   // 所属段落种类
) {
    /** 落到渲染层的字形：等宽与否 × 加粗与否；baseBold 为外层给的整体加粗。 */
    fun face(baseBold: Boolean): FontFace = when {
        // The mono cases are checked first, so mono plus either bold flag gives MONO_BOLD. BOLD is
        // only reached when mono is false.
        mono && (bold || baseBold) -> FontFace.MONO_BOLD
        mono -> FontFace.MONO
        !bold && !baseBold -> FontFace.REGULAR
        else -> FontFace.BOLD
    }

    /** 不带任何样式的默认态。 */
    companion object {
        /**
         * Same as the constructor defaults, with scale 1 and every flag off.
         */
        val PLAIN = CharStyle()
    }
}

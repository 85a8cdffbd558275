/*
 * Derives a slide colour scheme from one six-digit hex accent by blending it linearly toward white
 * or black on each RGB channel. Every derived property calls mix again on each read, so nothing is
 * cached. ALL holds the preset palettes, DEFAULT is its first entry, and byName finds a palette by
 * exact name.
 */
package com.zaltetor.huibrain2.ui

/** 配色：命名调色板，其余颜色均由单一强调色 accent 混白/混黑派生。 */
data class PptPalette(val name: String, val accent: String) {
    /** 衍生浅底：accent 混白。 */
    val soft: String get() = mix(accent, WHITE, 0.93)
    /** 衍生描边：accent 混白。 */
    val line: String get() = mix(accent, WHITE, 0.78)
    /**
     * Mixed 86% toward white, which makes it darker than soft (93%) and lighter than line (78%).
     */
    val tableHead: String get() = mix(accent, WHITE, 0.86)
    val zebra: String get() = mix(accent, WHITE, 0.94)
    /** 数据突出条底：纯强调色。 */
    val punchBg: String get() = accent
    val iconTint: String get() = accent

    /** 分组卡浅淡底色：纯白 + 三级 accent 混白。 */
    val cardFills: List<String> get() = listOf(WHITE, mix(accent, WHITE, 0.94), mix(accent, WHITE, 0.88), mix(accent, WHITE, 0.82))

    /** 分组卡描边：accent 与 line 交替。 */
    val cardStrokes: List<String> get() = listOf(accent, line, accent, line)

    /** 比较图表 / 主题分类的强调色阶：accent + 混白/混黑派生。 */
    val themeAccents: List<String> get() = listOf(accent, mix(accent, BLACK, 0.30), mix(accent, WHITE, 0.45),
        mix(accent, BLACK, 0.55), mix(accent, WHITE, 0.70), mix(accent, BLACK, 0.15))

    /** 金字塔第 [i] 级（共 [n] 级）填色：i 越小混黑越多，末级为 accent 本色。 */
    fun tier(i: Int, n: Int): String =
        if (n <= 1) accent else mix(accent, BLACK, PYRAMID_DARKEST * (n - 1 - i).toDouble() / (n - 1).toDouble())

    companion object {
        private const val WHITE = "FFFFFF"
        private const val BLACK = "000000"
        /** 金字塔最暗一级的混黑比例 */
        private const val PYRAMID_DARKEST = 0.30

        // Order matters here, because DEFAULT takes the first entry.
        val ALL: List<PptPalette> = listOf(
            PptPalette("商务蓝", "1F5FAF"),
            PptPalette("典雅红", "A8323A"),
            PptPalette("活力橙", "E07B22"),
            PptPalette("雅致紫", "6B4FA0"),
            PptPalette("高级灰", "3E4A59"),
        )
        val DEFAULT: PptPalette get() = ALL.first()
        // A null or unknown name matches no palette and yields null.
        fun byName(name: String?): PptPalette? = ALL.firstOrNull { it.name == name }

        /** RGB 两色线性混合；t=0→a，t=1→b。入参均为 6 位无 # 十六进制。 */
        fun mix(a: String, b: String, t: Double): String = (0..2).joinToString("") { i ->
            val p = mixCh(a, i) * (1.0 - t) + mixCh(b, i) * t
            "%02X".format(Math.round(p).toInt().coerceIn(0, 255))
        }
        // Reads channel i (0 red, 1 green, 2 blue) as two hex characters. For example, mixing
        // 1F5FAF with white at 0.93 gives red 31×0.07+255×0.93≈239, written EF.
        private fun mixCh(hex: String, i: Int) = hex.substring(i * 2, i * 2 + 2).toInt(16)
    }
}

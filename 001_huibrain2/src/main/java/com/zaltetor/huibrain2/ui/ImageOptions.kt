package com.zaltetor.huibrain2.ui

/**
 * 出图的可选选项。
 * 规格/风格单做一排选字按钮，照这里选，模型只管写内容。
 */
object ImageOptions {
    /** 一项规格：显示用标签 + 给生图用的像素尺寸 + 用途提示。 */
    data class Spec(val label: String, val size: String, val hint: String)

    /** 规格（5 个档位）—— label 显示用，size 给生图用。 */
    val SPECS: List<Spec> = listOf(
        Spec("1:1 方形", "1280*1280", "头像、插图"),
        Spec("16:9 横版", "1696*960", "封面、宽幅"),
        Spec("9:16 竖版", "960*1696", "手机海报"),
        Spec("4:3 横版", "1472*1104", "横向偏方"),
        Spec("3:4 竖版", "1104*1472", "竖向偏方"),
    )

    /** 根据规格 label 取像素尺寸。对不上 → null（调用方要处理）。 */
    fun sizeOf(label: String?): String? = SPECS.firstOrNull { it.label == label }?.size

    /** 风格（14 项）。 */
    val STYLES: List<String> = listOf(
        "不指定", "写实", "3D卡通", "3D", "水彩", "水墨", "国风水墨",
        "工笔", "粘土", "折纸", "陶瓷", "点彩画", "超现实", "废土风",
    )

    /** 未指定风格的默认值。 */
    const val STYLE_NONE = "不指定"

    /** 风格 row 的 label。 */
    const val ROW_STYLE = "风 格"

    /** 规格 row 的 label。 */
    const val ROW_SPEC = "规 格"

    /**
     * The "不指定" option counts as unset, like null or blank, so choosing it adds nothing to the
     * user line.
     */
    fun isStyleUnset(style: String?): Boolean = style.isNullOrBlank() || style == STYLE_NONE

    /** 把规格、风格压平成一个 userLine 字符串；都没有则为空串。 */
    fun toUserLine(spec: String?, style: String?): String {
        val parts = mutableListOf<String>()
        // The spec is used as given, not checked against SPECS, and only null is skipped.
        spec?.let { parts.add("规格 $it") }
        if (!isStyleUnset(style)) parts.add("风格 $style")
        // Example: spec "16:9 横版", style "水彩" gives "规格 16:9 横版 ｜ 风格 水彩"; spec null, style "不指定"
        // gives "".
        return parts.joinToString(" ｜ ").ifEmpty { "" }
    }
}

package com.zaltetor.huibrain2.utils

/**
 * 资料缺页（1 基页码，图片批为张序号）：存为 "[2,4,7]"，读出时取其中的全部数字。
 */
object MissingPages {
    /** 没有缺页时返回 null，不写该列。 */
    fun encode(pages: List<Int>): String? =
        if (pages.isEmpty()) null else pages.joinToString(",", "[", "]")

    fun decode(raw: String?): List<Int> =
        if (raw.isNullOrBlank()) emptyList()
        else Regex("\\d+").findAll(raw).mapNotNull { it.value.toIntOrNull() }.toList()

    /** [2, 4, 7] → "第2页、第4页和第7页"。 */
    fun toChinese(pages: List<Int>, unit: String = "页"): String {
        val parts = pages.map { "第$it$unit" }
        return if (parts.size <= 1) parts.joinToString("")
        else parts.dropLast(1).joinToString("、") + "和" + parts.last()
    }

    /** 图片批按「张」计，其余按「页」。 */
    fun unitOf(kind: String): String = if (kind == "IMAGE") "张" else "页"
}

package com.zaltetor.huibrain2.ui

import org.json.JSONObject

/** 成品局部修改：模型只列「原文 → 新文」，这里按原文精确替换，全成或全不成。 */
object OutputEdit {

    data class Edit(val original: String, val revised: String)

    sealed interface Applied {
        data class Ok(val text: String) : Applied
        /** 第 [index] 处（从 1 数）的原文在稿里找不到。 */
        data class NotFound(val index: Int, val original: String) : Applied
        /** 第 [index] 处的原文在稿里出现了 [count] 次。 */
        data class Multiple(val index: Int, val count: Int, val original: String) : Applied
    }

    /** 读 `edits[{original, revised}]`；缺项、空原文或没有一处时返回 null。 */
    fun parseEdits(args: JSONObject?): List<Edit>? {
        val arr = args?.optJSONArray("edits") ?: return null
        if (arr.length() == 0) return null
        return (0 until arr.length()).map { i ->
            val o = arr.optJSONObject(i) ?: return null
            val original = o.optString("original")
            if (original.isEmpty() || !o.has("revised")) return null
            Edit(original, o.optString("revised"))
        }
    }

    /** 按先后逐处替换；任何一处找不到或不唯一，整份不改。 */
    fun apply(text: String, edits: List<Edit>): Applied {
        var cur = text
        edits.forEachIndexed { i, e ->
            val count = generateSequence(cur.indexOf(e.original)) { at ->
                cur.indexOf(e.original, at + 1).takeIf { it >= 0 }
            }.takeWhile { it >= 0 }.count()
            when {
                count == 0 -> return Applied.NotFound(i + 1, e.original)
                count > 1 -> return Applied.Multiple(i + 1, count, e.original)
            }
            cur = cur.replace(e.original, e.revised)
        }
        return Applied.Ok(cur)
    }

    /** 回报里引用原文：过长只留开头。 */
    fun quote(s: String): String = if (s.length <= QUOTE_MAX) s else s.take(QUOTE_MAX) + "……"

    private const val QUOTE_MAX = 60
}

/*
 * Turns a JSON array of attachments into entries; items may be objects with a name and optional
 * image, or bare strings, and parse keeps only the names.
 */
package com.zaltetor.huibrain2.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * 从结构化 json 数组解析出附件文件名列表。解析失败返回空列表。
 */
object AttachmentNames {
    /**
     * 单个附件的解析结果：文件名 + 可选的图片（空白时为 null）。
     */
    data class Entry(val name: String, val image: String? = null)

    /** 解析为附件列表（保序、跳过空文件名）；兼容裸字符串项 → image=null。 */
    fun entries(json: String?): List<Entry> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val o: JSONObject? = arr.optJSONObject(i)
                // A blank image becomes null, so ["a.pdf", {"name":"b","image":""}] yields a.pdf
                // and b, both without an image.
                if (o != null) Entry(o.optString("name", ""), o.optString("image", "").ifBlank { null })
                else Entry(arr.optString(i, ""))
            }.filter { it.name.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun parse(json: String?): List<String> = entries(json).map { it.name }
}

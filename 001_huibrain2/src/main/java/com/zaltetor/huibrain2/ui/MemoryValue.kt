package com.zaltetor.huibrain2.ui

import org.json.JSONObject

/**
 * 记忆条目的 value 解码：取 JSON 信封 {"value": "..."} 里的 value；
 * 不是 JSON 或 value 为空白时原样返回。
 */
object MemoryValue {
    fun of(raw: String): String = try {
        // If "value" is missing or blank, raw is returned. Input that does not parse as an object
        // throws and also returns raw.
        JSONObject(raw).optString("value").ifBlank { raw }
    } catch (e: Exception) {
        raw
    }
}

/*
 * Extracts a bracketed note from a message's first line and builds page or image lines by filling
 * fixed templates; stateless string logic.
 */
package com.zaltetor.huibrain2.ui

/**
 * 消息前的「识别提示」注释（形如「〔识别提示：……〕」）。本类负责把该注释组装/解析为一条可读消息。
 *
 * 纯逻辑，不碰 Android。
 */
object VisionNote {

    private const val OPEN = "〔识别提示："
    private const val CLOSE = "〕"

    /**
     * 从一条消息文本中取出行首的「识别提示」注释内容（去两端空白）。
     * 注释须是首行且首尾都带全角括号（首个 [OPEN] 打开、末尾须闭合），否则视为无注释；内容为空时也返回 null。
     */
    fun of(text: String?): String? {
        // Leading blank lines are skipped; null text becomes empty and fails the prefix check,
        // yielding null.
        val first = text?.trimStart()?.lineSequence()?.firstOrNull()?.trim().orEmpty()
        if (!first.startsWith(OPEN) || !first.endsWith(CLOSE)) return null
        // For example, "〔识别提示： 猫 〕" yields "猫", while "〔识别提示：〕" yields null.
        return first.removePrefix(OPEN).removeSuffix(CLOSE).trim().ifEmpty { null }
    }

    /**
     * 纯字符串的文案工厂：模板里的占位符依次换成文件名、页码和提示文案；图片无页码占位符。
     */
    fun pageLine(fileName: String, page: Int, note: String): String =
        "《【文件名】》第【N】页：【提示】".replace("【文件名】", fileName).replace("【N】", "$page").replace("【提示】", note)

    /**
     * Same fill as pageLine, minus the page number.
     */
    fun imageLine(fileName: String, note: String): String =
        "《【文件名】》：【提示】".replace("【文件名】", fileName).replace("【提示】", note)
}

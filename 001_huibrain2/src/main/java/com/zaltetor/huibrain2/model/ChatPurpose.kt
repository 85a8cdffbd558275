package com.zaltetor.huibrain2.model

/**
 * 文字生成的具体用途。
 *
 * [wire] 是该用途在请求里使用的取值。
 */
enum class ChatPurpose(val wire: String) {
    /** 主对话 */
    MAIN("main"),

    /** 摘要 */
    DIGEST("digest"),

    /** 结构化提取 */
    EXTRACT("extract"),

    /** 标签定义 */
    CATALOG("catalog"),
}

package com.zaltetor.huibrain2.model

/**
 * 静思 · 聊天 — 能力枚举
 */
enum class Capability {
    /**
     * Reordering entries changes their ordinal and compareTo results.
     */
    CHAT,            // 聊天
    CHAT_LIGHT,      // 轻量聊天
    VISION,          // 视觉 / 识图
    EMBED,           // 文本向量化
    SEARCH,          // 联网搜索
    IMAGE_GEN,       // 图片生成
    MODERATION;      // 内容审核
}

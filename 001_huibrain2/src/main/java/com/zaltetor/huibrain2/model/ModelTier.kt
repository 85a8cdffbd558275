package com.zaltetor.huibrain2.model

/**
 * 文本/对话类能力的档位。
 */
enum class ModelTier {
    /** 主力 */
    MAIN,

    /** 轻量 */
    LIGHT,
}

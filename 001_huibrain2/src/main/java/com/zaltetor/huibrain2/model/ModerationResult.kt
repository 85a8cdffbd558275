package com.zaltetor.huibrain2.model

/** 图片内容审核结果。 */
data class ModerationResult(
    val passed: Boolean,
    val reason: String?,
)

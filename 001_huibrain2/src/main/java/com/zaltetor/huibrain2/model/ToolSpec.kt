package com.zaltetor.huibrain2.model

/**
 * 工具规格。
 *
 * @property parametersJson 参数定义的 JSON 字符串。
 */
data class ToolSpec(
    val name: String,
    val description: String,
    val parametersJson: String,
)

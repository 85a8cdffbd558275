package com.zaltetor.huibrain2.model

/**
 * 工具调用轨迹记录。
 *
 * @property roundIndex 一轮中的第几次工具调用
 * @property toolName 工具名
 * @property argumentsJson 调用入参的 JSON
 * @property resultSummary 结果的摘要文本
 * @property resultStatus 调用结果状态
 * @property startedAt 调用开始时间
 * @property durationMs 调用耗时（毫秒）
 */
data class ToolTraceRecord(
    val roundIndex: Int,
    val toolName: String,
    val argumentsJson: String,
    val resultSummary: String,
    val resultStatus: ToolResultStatus,
    val startedAt: Long,
    val durationMs: Long,
)

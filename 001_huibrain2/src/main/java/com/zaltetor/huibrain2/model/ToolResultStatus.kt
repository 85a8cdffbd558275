package com.zaltetor.huibrain2.model

/**
 * 工具调用结果状态。
 *
 * @property dbValue 写入数据库的值。
 */
enum class ToolResultStatus(val dbValue: String) {
    /** 执行成功 */
    OK("ok"),

    /** 执行出错 */
    FAILURE("failure"),

    /** 被取消 */
    CANCELLED("cancelled"),
}

/*
 * Defines the failure types for model calls as a sealed hierarchy, so callers can branch on every
 * cause.
 */
package com.zaltetor.huibrain2.model

/**
 * 模型层统一异常，按失败原因区分：
 *  Temporary 可带建议的重试等待时间；Permanent 为不可重试的失败；
 *  QuotaExceeded 为配额用尽；NotConfigured 标明未配置入口的能力。
 */
sealed class ModelError(message: String) : Exception(message) {
    /**
     * retryAfterMs is null when no wait time is suggested.
     */
    class Temporary(message: String, val retryAfterMs: Long? = null) : ModelError(message)
    class Permanent(message: String) : ModelError(message)
    class QuotaExceeded(message: String) : ModelError(message)
    class NotConfigured(val capability: Capability, message: String) : ModelError(message)
}

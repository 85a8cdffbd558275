/*
 * Keeps a fixed list of vendor clients, validates it on first access to the object, then hands all
 * their key patterns to PromptSanitizer; lookups scan the list linearly.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.utils.PromptSanitizer

/**
 * 静态厂商注册表——新增厂商改这里。
 */
object VendorRegistry {
    private val clients: List<VendorClient> = listOf(
        DeepSeekClient,
        AliyunDashScopeClient,
        HostedClient,
        MoonshotClient,
    )

    /**
     * A failing require throws before registration runs, so object initialization fails and
     * PromptSanitizer gets no patterns from here.
     */
    init {
        // 防重名：vendorId 重复时初始化直接失败。
        val duplicated = clients.groupBy { it.vendorId }.filterValues { it.size > 1 }.keys
        require(duplicated.isEmpty()) { "厂商登记表存在重名：$duplicated" }

        // ── 需要用户 key 的 vendor 都必须登记密钥形态，否则注册时硬失败──
        val missingKeyPatterns = clients
            .filter { it.usesUserKey && it.keyPatterns.isEmpty() }
            .map { it.vendorId }
        require(missingKeyPatterns.isEmpty()) {
            "厂商$missingKeyPatterns 未登记密钥格式(keyPatterns)——脱敏规则将认不出它的密钥，禁止上线"
        }

        // 按 pattern 去重后汇总注册到 PromptSanitizer。
        PromptSanitizer.registerVendorKeyPatterns(
            clients.flatMap { it.keyPatterns }.distinctBy { it.pattern },
        )
    }

    fun all(): List<VendorClient> = clients

    fun byId(vendorId: String): VendorClient? = clients.firstOrNull { it.vendorId == vendorId }

    fun knownVendors(): Set<String> = clients.map { it.vendorId }.toSet()
}

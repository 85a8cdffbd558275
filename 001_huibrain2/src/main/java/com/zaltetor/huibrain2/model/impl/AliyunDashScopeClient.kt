/*
 * Singleton vendor adapter with id aliyun that claims four capabilities, sets usesUserKey to false
 * and gives no key patterns.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.Capability

/**
 * 阿里云百炼 源适配器。
 * 经此 vendor 调用：视觉理解 / 检索嵌入 / web_search / 图像生成。
 */
object AliyunDashScopeClient : VendorClient {
    override val vendorId = "aliyun"
    override val displayName = "阿里云百炼"
    override val usesUserKey = false
    override val keyPatterns: List<Regex> = emptyList()
    /**
     * True only for VISION, EMBED, SEARCH and IMAGE_GEN; CHAT and any other capability give false.
     */
    override fun supports(capability: Capability) = capability == Capability.VISION ||
        capability == Capability.EMBED || capability == Capability.SEARCH ||
        capability == Capability.IMAGE_GEN
}

/*
 * Singleton vendor adapter with id deepseek, usesUserKey false and no key patterns, limited to
 * chat.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.Capability

/** DeepSeek 直连客户端，仅支持对话。 */
object DeepSeekClient : VendorClient {
    override val vendorId = "deepseek"
    override val displayName = "DeepSeek"
    override val usesUserKey = false
    override val keyPatterns: List<Regex> = emptyList()
    /**
     * True only for CHAT and CHAT_LIGHT.
     */
    override fun supports(capability: Capability) =
        capability == Capability.CHAT || capability == Capability.CHAT_LIGHT
}

/*
 * Describes the Kimi vendor as a single shared object with fixed identifiers, no user key and an
 * empty key-pattern list.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.Capability

/** Kimi / Moonshot 客户端：仅声明支持搜索能力，其余调用走接口默认实现。*/
object MoonshotClient : VendorClient {
    override val vendorId: String = "moonshot"
    override val displayName: String = "Kimi"
    override val usesUserKey = false
    override val keyPatterns: List<Regex> = emptyList()
    override fun supports(capability: Capability) = capability == Capability.SEARCH
}

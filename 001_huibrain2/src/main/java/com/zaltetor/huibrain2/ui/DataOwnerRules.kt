/*
 * Decides, with no side effects, whether the current account may take over local data from its
 * recorded owner, comparing both names after trimming and lowercasing.
 */
package com.zaltetor.huibrain2.ui

/**
 * 本机数据归属的纯判定：把本机现登账号和上个归属人做大小写/空白不敏感的比对
 * （“HuiKang”和“huikang”算同一人），无副作用。
 */
object DataOwnerRules {

    /** 归一化比对键：trim + 小写；空串/空值返回 null。 */
    fun key(account: String?): String? =
        account?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /**
     * 判定归属人（owner）与现账号（account）的关系：
     * SAME——同一人，或账号为空且不冲突；
     * CONFLICT——有归属人、与账号不同（或账号为空）且本机已有数据；
     * ADOPT——账号不为空、与归属人不同，且归属人为空或本机没有数据。
     */
    enum class Decision { ADOPT, SAME, CONFLICT }

    fun decide(owner: String?, account: String?, hasData: Boolean): Decision {
        val ownerKey = key(owner)
        // A blank account conflicts only when an owner exists and there is data, e.g. owner "A",
        // account " ", hasData true gives CONFLICT.
        val accountKey = key(account) ?: return if (ownerKey != null && hasData) Decision.CONFLICT else Decision.SAME
        return when {
            ownerKey == accountKey -> Decision.SAME
            // A different owner conflicts only when data exists; a null owner or no data falls
            // through to ADOPT.
            ownerKey != null && hasData -> Decision.CONFLICT
            else -> Decision.ADOPT
        }
    }
}

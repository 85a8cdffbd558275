package com.zaltetor.huibrain2.core.platform

/**
 * 平台相关的全文检索（MATCH）门面。
 */
interface FtsQuery {
    /** 在 [table] 上按 [match] 检索，最多返回 [limit] 个文档 id。 */
    fun matchDocIds(table: String, match: String, limit: Int): List<Long>
}

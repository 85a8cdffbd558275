/*
 * A tool-call handler for cataloging that always throws, failing the attempt.
 */
package com.zaltetor.huibrain2.data

/** 编目阶段模型不该调任何工具，调了一律当失败。 */
internal suspend fun rejectCatalogToolCall(name: String, arguments: String): String {
    throw IllegalStateException("编目流程不该调用任何工具，却收到了[$name]")
}

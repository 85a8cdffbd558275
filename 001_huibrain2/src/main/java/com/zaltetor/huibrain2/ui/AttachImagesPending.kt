package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef
import java.util.UUID

/**
 * 为每个图片 URI 建立 (id, uri, 显示名) 三元组。
 *
 * 占位 id 为 `UUID.randomUUID()`；显示名走 `desk.source.fileName`（取不到回退「所选文件」）。
 */
internal fun attachImagesPending(
    uris: List<SourceRef>,
    desk: AttachmentDesk,
): List<Triple<String, SourceRef, String>> = uris.map { uri ->
    val id = UUID.randomUUID().toString()
    // Each call makes a fresh random id, so duplicate URIs still get distinct placeholder entries.
    val displayName = desk.source.fileName(uri) ?: "所选文件"
    Triple(id, uri, displayName)
}

package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.SourceRef
import java.util.UUID

/**
 * 为每个文档 URI 建立 (id, uri, 显示名) 三元组，并按下标配上对应的 MIME 类型（缺失为 null）。
 *
 * 占位 id 为 `UUID.randomUUID()`；显示名走 `desk.source.fileName`（取不到回退「所选文件」）。
 */
internal fun attachDocumentsPending(
    uris: List<SourceRef>,
    desk: AttachmentDesk,
    mimeTypes: List<String?>,
): List<Pair<Triple<String, SourceRef, String>, String?>> = uris.mapIndexed { index, uri ->
    val displayName = desk.source.fileName(uri) ?: "所选文件"
    // MIME types pair by index; a shorter mimeTypes list leaves the trailing entries null instead
    // of throwing.
    Triple(UUID.randomUUID().toString(), uri, displayName) to mimeTypes.getOrNull(index)
}

/*
 * Reads a whole knowledge document by docId for the model. A missing or unparsable docId returns a
 * retry message. Otherwise the catalog is searched only for a title to show on the phase bar, and
 * the text comes from readDocumentForModel.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/** 翻阅资料原文的处理器：按编号把整份资料的内容读出来。 */
internal class ReadDocToolExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val docId = try {
            JSONObject(argumentsJson).optString("docId", "")
        } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "read_knowledge_document 参数解析失败：${e.javaClass.simpleName}")
            ""
        }
        if (docId.isBlank()) {
            return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        }
        // 顺手把资料标题铺到底部栏；查不到标题时跳过。
        val title = runCatching {
            desk.knowledgeRepository.getCatalogForModel().firstOrNull { it.docId == docId }?.title
        }.getOrNull()
        if (title != null) {
            desk.phaseBar.detail("knowledge_read", title)
        }
        return desk.knowledgeRepository.readDocumentForModel(docId)
            ?: "找不到这个编号对应的资料，请先用 get_knowledge_catalog 查一次目录，确认编号。"
    }
}

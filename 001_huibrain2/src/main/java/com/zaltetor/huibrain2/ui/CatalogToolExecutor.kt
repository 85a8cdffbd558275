/*
 * Turns the knowledge repository's model-facing catalog into plain text for the model. execute
 * ignores its arguments and fetches the catalog once. It returns a fixed message when the catalog
 * is empty; otherwise it joins one describe block per document, separated by a blank line.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.data.KnowledgeDocument
import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.utils.MissingPages

/** 列出知识库目录的处理器：把每份资料的摘要信息拼成一段文字，给脑子看。 */
internal class CatalogToolExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(arguments: String): String {
        val catalog = desk.knowledgeRepository.getCatalogForModel()
        if (catalog.isEmpty()) {
            return "知识库里目前没有任何资料。"
        }
        return catalog.joinToString("\n\n") { describe(it) }
    }

    private fun describe(doc: KnowledgeDocument): String = buildString {
        append("资料编号：").append(doc.docId).append('\n')
        append("标题：").append(doc.title).append('\n')
        append("类型：").append(doc.type).append('\n')
        val missing = MissingPages.decode(doc.missingPages)
        if (missing.isNotEmpty()) {
            appendLine("本资料缺${MissingPages.toChinese(missing)}（投喂时未识别成功）。")
        }
        // Tags are skipped when blank or when they equal the literal "[]", so an empty list stored
        // in that form adds no line.
        if (doc.tags.isNotBlank() && doc.tags != "[]") {
            append("标签：").append(doc.tags).append('\n')
        }
        append("摘要：").append(doc.summary)
        if (doc.catalogPending) {
            append('\n').append("（这份资料的目录还在编制中，摘要暂时看不出内容，但资料本身已在库里，可以直接读它的原文。）")
        }
    }
}

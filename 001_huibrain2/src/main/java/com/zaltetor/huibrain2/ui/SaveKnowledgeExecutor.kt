/*
 * Saves text from the chat into the knowledge repository for save_to_knowledge, tagged as
 * "chat_contributed". It then turns the save result into a sentence for the model. A duplicate is
 * reported first, whatever the chunk counts say. Otherwise a nonzero failed count gives both
 * numbers, for example total 5 and failed 2, and a clean save gives only the total.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

/**
 * save_to_knowledge 能力执行：把文本存进知识库。
 *
 * 依赖 ToolDesk 的 knowledgeRepository。
 */
internal class SaveKnowledgeExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val obj = try { JSONObject(argumentsJson) } catch (e: Exception) {
            FileLogger.w("ChatViewModel", "save_to_knowledge 参数解析失败：${e.javaClass.simpleName}")
            null
        }
        val content = obj?.optString("content", "") ?: ""
        // A blank title becomes null, so the repository gets no fallback title.
        val title = obj?.optString("title", "")?.takeIf { it.isNotBlank() }
        // Broken JSON also ends up here with empty content, so nothing is saved. Content that is
        // not blank is stored as given, without trimming.
        if (content.isBlank()) {
            return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        }
        val result = desk.knowledgeRepository.saveKnowledge(
            content = content,
            type = "chat_contributed",
            fallbackTitle = title
        )
        return when {
            result.duplicated -> "这段内容之前已经存过了，没有重复存。"
            result.failedChunkCount > 0 ->
                "已经存进知识库了，一共 {total} 段；其中 {failed} 段因为网络原因没能建好语义索引，这几段按关键词还是搜得到的。"
                    .replace("{total}", result.totalChunkCount.toString())
                    .replace("{failed}", result.failedChunkCount.toString())
            else -> "已经存进知识库了，一共 {total} 段，以后可以查到。"
                .replace("{total}", result.totalChunkCount.toString())
        }
    }
}

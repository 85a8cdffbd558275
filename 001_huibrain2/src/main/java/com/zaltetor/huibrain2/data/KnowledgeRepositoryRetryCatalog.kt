/*
 * Re-runs cataloging for one pending document and reports whether its case is closed.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import java.util.concurrent.CancellationException

/**
 * 给残卡补一次目录。返回true表示这条档案已经结案（补好了、给上限了、或者本体丢了），
 * 返回false表示这次编目又失败。
 */
internal suspend fun KnowledgeRepository.retryCatalogAttempt(doc: KnowledgeDocument): Boolean {
    // Checked before any work, so a document whose count has reached the limit is closed without
    // another model call.
    if (doc.catalogRetryCount >= KnowledgeRepository.CATALOG_MAX_RETRY) {
        documentDao.markCatalogGivenUp(
            doc.docId, "目录多次编制失败，资料本身已保存，可检查网络后重新投喂一次", System.currentTimeMillis())
        FileLogger.w("KnowledgeRepository", "编目失败已达上限，停止追账（docId=${doc.docId}）")
        return true
    }

    val body = chunkDao.getActiveChunksByDocument(doc.docId)
    // With no active chunks there is nothing to catalog from, so the document row is deleted.
    if (body.isEmpty()) {
        documentDao.deleteByDocId(doc.docId)
        FileLogger.w("KnowledgeRepository", "残卡对应的分块已不存在，一并删除（docId=${doc.docId}）")
        return true
    }

    val draft = try {
        generateCatalogEntry(body.joinToString("") { it.content })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FileLogger.w("KnowledgeRepository", "追账编目失败：${e.javaClass.simpleName}（docId=${doc.docId}）")
        null
    }
    if (draft != null) {
        applyCatalog(doc.docId, draft)
        return true
    }

    // Reached only on failure; the next call sees the higher count and moves closer to the limit.
    documentDao.incrementCatalogRetry(doc.docId)
    return false
}

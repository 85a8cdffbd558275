/*
 * Makes one catch-up pass over the documents still awaiting cataloguing and tells the job runner
 * whether to come back.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import java.util.concurrent.CancellationException

/** 后台补编目：把仍待编目的资料逐份再编一次（每份最多追 50 次，见 retryCatalogAttempt）。 */
object KnowledgeCatalogJob {
    suspend fun runOnce(repo: KnowledgeRepository): JobResult {
        // Cancellation is rethrown; any other failure to list the documents means retry later.
        val pending = try {
            repo.getPendingCatalogDocuments()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w("KnowledgeCatalogJob", "取待编目资料失败：${e.javaClass.simpleName}")
            return JobResult.RETRY
        }
        var allClosed = true
        // Every document gets its attempt even after an earlier one stays open.
        for (doc in pending) {
            if (!repo.retryCatalogAttempt(doc)) allClosed = false
        }
        // Any document still open is tried again after the runner's backoff.
        return if (allClosed) JobResult.SUCCESS else JobResult.RETRY
    }
}

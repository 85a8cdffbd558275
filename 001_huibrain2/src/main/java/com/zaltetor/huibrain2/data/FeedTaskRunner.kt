/*
 * Runs one staged feed task from its files on disk to a final outcome: success, failure, or
 * waiting for the network. run reads the staged files and makes sure a task row exists. It then
 * hands the files to the pipeline the caller builds and maps the pipeline's result or exception to
 * an Outcome. succeedWith and failWith both delete the task's pages, its row and its staging
 * files, while suspendAndRequeue keeps all three, marks the row SUSPENDED and calls requeue. The
 * network probe is checked only after a failure, so the same error can either suspend or fail the
 * task.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.NetworkProbe
import com.zaltetor.huibrain2.model.ModelError
import java.io.File
import java.util.concurrent.CancellationException

/**
 * 投喂落盘任务的编排。
 *
 * [makePipeline] 由调用方按自身依赖组装；本体只做：读落盘 staging → [run] 管线 → 成功删任务清暂存 /
 * 网络性失败经 [requeue] 挂起等网（SUSPENDED）/ 非网络失败删任务清暂存。进度经 [onProgress] 回报。
 */
object FeedTaskRunner {

    private const val TAG = "FeedWorker"

    /** 编排终态。 */
    sealed interface Outcome {
        data class Succeeded(val text: String, val missingPages: List<Int>) : Outcome
        data class Failed(val text: String) : Outcome
        /** 网络性中断已把任务转 SUSPENDED 并 [requeue]；任务仍保留。 */
        data object Suspended : Outcome
    }

    /**
     * 跑一条投喂(拍照/PDF)任务。
     *
     * @param network 判断当前是否无网，决定失败时挂起等网还是整批失败。
     * @param enableThinking 新建任务行时写入的 thinking 意图。
     * @param skippedRaw 入库失败页 index 逗号串，用于结果文案的跳页注释。
     * @param onProgress 进度通道。
     * @param requeue 网络性失败时挂起等网重入队。
     */
    suspend fun run(
        dao: FeedTaskDao,
        filesDir: File,
        network: NetworkProbe,
        taskId: String,
        kind: FeedPipeline.Kind,
        enableThinking: Boolean,
        skippedRaw: String,
        makePipeline: () -> FeedPipeline,
        onProgress: suspend (String) -> Unit,
        requeue: suspend () -> Unit,
    ): Outcome {
        val files = FeedStaging.files(filesDir, taskId)
        // With no staged files there is nothing to process, so everything is removed and Failed is
        // returned before any pipeline is built or any row is inserted.
        if (files.isEmpty()) {
            dao.deletePages(taskId)
            dao.deleteTask(taskId)
            FeedStaging.clear(filesDir, taskId)
            return Outcome.Failed("对不起！这份资料没能存进知识库，请稍后再试一次。")
        }
        val pipeline = makePipeline()
        // The row is ensured before the pipeline runs so that the later status updates have a row
        // to act on.
        ensureBreakpoint(dao, taskId, kind, enableThinking)
        return try {
            val sink = object : FeedPipeline.ProgressSink {
                override suspend fun report(label: String) = onProgress(label)
            }
            // A Failed result suspends the task when offline and keeps it; when online, the task
            // fails with the pipeline's reason.
            when (val outcome = pipeline.run(files, kind, enableThinking, sink)) {
                is FeedPipeline.Outcome.Succeeded ->
                    succeedWith(dao, filesDir, taskId, kind, skippedRaw, outcome.summary, outcome.missingPages)
                is FeedPipeline.Outcome.Failed ->
                    if (network.isOffline()) suspendAndRequeue(dao, taskId, requeue)
                    else failWith(dao, filesDir, taskId, kind, skippedRaw, outcome.reason)
            }
        } catch (_: FeedPipeline.NoNetworkException) {
            // 重试到头且确实无网 → 挂起等网，不计失败。
            FileLogger.d(TAG, "重试到头且确实无网，转挂起")
            suspendAndRequeue(dao, taskId, requeue)
        } catch (e: CancellationException) {
            throw e // 取消必须继续传播，不能被下方兜底吞成失败。
        } catch (@Suppress("TooGenericExceptionCaught") e: ModelError.QuotaExceeded) {
            // Quota, missing-configuration and permanent model errors fail the whole batch
            // whatever the network state, using the exception message or the fallback text.
            FileLogger.e(TAG, "账号级错误，整批失败：${e.message}")
            failWith(dao, filesDir, taskId, kind, skippedRaw, e.message ?: "对不起！这份资料没能存进知识库，请稍后再试一次。")
        } catch (@Suppress("TooGenericExceptionCaught") e: ModelError.NotConfigured) {
            FileLogger.e(TAG, "未配置密钥，整批失败：${e.message}")
            failWith(dao, filesDir, taskId, kind, skippedRaw, e.message ?: "对不起！这份资料没能存进知识库，请稍后再试一次。")
        } catch (@Suppress("TooGenericExceptionCaught") e: ModelError.Permanent) {
            FileLogger.e(TAG, "永久性错误，整批失败：${e.message}")
            failWith(dao, filesDir, taskId, kind, skippedRaw, e.message ?: "对不起！这份资料没能存进知识库，请稍后再试一次。")
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // 兜底：无网 → 挂起等网，不计失败；其余 → 整批失败。
            FileLogger.e(TAG, "投喂任务异常：${e.javaClass.simpleName} / ${e.message}")
            // Any other exception follows the same rule as a Failed result: offline suspends,
            // online fails, but with the generic text instead of a reason.
            if (network.isOffline()) suspendAndRequeue(dao, taskId, requeue)
            else failWith(dao, filesDir, taskId, kind, skippedRaw, "对不起！这份资料没能存进知识库，请稍后再试一次。")
        }
    }

    /** 跳页注释：过滤非法索引 → stagingSkippedNote → "\n\n"+。无则空串。 */
    private fun skippedNote(kind: FeedPipeline.Kind, skippedRaw: String): String {
        // Entries that are not integers are dropped, e.g. "3, x,5" gives [3, 5]; an empty string
        // gives an empty list and therefore an empty note.
        val list = skippedRaw.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (list.isEmpty()) return ""
        return "\n\n" + FeedTexts.stagingSkippedNote(list, kind == FeedPipeline.Kind.IMAGE)
    }

    /**
     * Marks the row FAILED, removes pages, row and staging, and returns the reason with the
     * skipped-page note appended.
     */
    private suspend fun failWith(
        dao: FeedTaskDao, filesDir: File,
        taskId: String, kind: FeedPipeline.Kind, skippedRaw: String, reason: String,
    ): Outcome {
        dao.updateStatus(taskId, "FAILED", System.currentTimeMillis())
        dao.deletePages(taskId); dao.deleteTask(taskId); FeedStaging.clear(filesDir, taskId)
        return Outcome.Failed(reason + skippedNote(kind, skippedRaw))
    }

    private suspend fun succeedWith(
        dao: FeedTaskDao, filesDir: File,
        taskId: String, kind: FeedPipeline.Kind, skippedRaw: String,
        summary: String, missingPages: List<Int>,
    ): Outcome {
        // Success clears the same data as failure; missingPages from the pipeline is passed
        // through unchanged.
        dao.deletePages(taskId); dao.deleteTask(taskId); FeedStaging.clear(filesDir, taskId)
        return Outcome.Succeeded(summary + skippedNote(kind, skippedRaw), missingPages)
    }

    /** 任务转 SUSPENDED 并重新入队等网。 */
    private suspend fun suspendAndRequeue(
        dao: FeedTaskDao, taskId: String, requeue: suspend () -> Unit,
    ): Outcome {
        // This is the only exit that keeps the row and the staged files. A requeued run therefore
        // finds the files again, and ensureBreakpoint reuses the existing row.
        dao.updateStatus(taskId, "SUSPENDED", System.currentTimeMillis())
        FileLogger.d(TAG, "无网，任务挂起等网：$taskId")
        requeue()
        return Outcome.Suspended
    }

    /** 任务行不存在时补建。幂等。 */
    private suspend fun ensureBreakpoint(
        dao: FeedTaskDao, taskId: String, kind: FeedPipeline.Kind, enableThinking: Boolean,
    ) {
        // An existing row, for example one left SUSPENDED by an earlier run, is kept with its
        // current status; only a missing row is created, in state RUNNING.
        if (dao.getTask(taskId) != null) return
        dao.insertTask(
            FeedTask(
                taskId, kind.name,
                enableThinking, 0,
                "RUNNING",
            ),
        )
    }
}

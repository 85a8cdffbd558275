/*
 * Registers processing tasks from files or text, stages their content under filesDir with
 * FeedStaging, inserts a RUNNING task row, and then hands a job to the runner. Every job runs
 * FeedTaskRunner under one shared mutex, so only one task executes at a time, and it reports each
 * outcome to the Listener. The rounds map gives each enqueue of a task a distinct job id, and
 * resumePending restarts live tasks after clearing any tasks or staging files that cannot be
 * resumed.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.NetworkProbe
import com.zaltetor.huibrain2.data.FeedPipeline
import com.zaltetor.huibrain2.data.FeedStaging
import com.zaltetor.huibrain2.data.FeedTask
import com.zaltetor.huibrain2.data.FeedTaskDao
import com.zaltetor.huibrain2.data.FeedTaskRunner
import com.zaltetor.huibrain2.data.JobResult
import com.zaltetor.huibrain2.utils.NATURAL_ORDER
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 上传处理任务的登记表：登记新任务 [submitFiles]/[submitText]，
 * 并在进度/完成时通过 [Listener] 通知上层。
 * 排队与执行交给 [DesktopJobRunner]。
 */
class DesktopFeed(
    private val filesDir: File,
    private val dao: FeedTaskDao,
    private val runner: DesktopJobRunner,
    private val network: NetworkProbe,
    private val makePipeline: (taskId: String) -> FeedPipeline,
    private val listener: Listener,
) {
    /** 任务回调（供上层据此刷新 UI）。 */
    interface Listener {
        /** 单个页面进度。 */
        suspend fun onProgress(taskId: String, label: String)
        /** 任务结束（含暂挂）。 */
        fun onFinished(taskId: String, kind: FeedPipeline.Kind, outcome: FeedTaskRunner.Outcome)
    }

    /** 同一时刻只让一个任务运行。 */
    private val serial = Mutex()

    /** 每个 taskId 的入队轮次，拼进作业 id。任务首次入队用 #1，暂挂后每次重新入队递增。 */
    private val rounds = ConcurrentHashMap<String, Int>()

    /**
     * 登记一组附件（照片/文件）。先把选中文件的字节流逐个落到任务暂存区
     * （[FeedStaging]），登记任务后入队异步处理。
     *
     * @return 成功登记后返回 taskId；未读到任何有效文件则返回 null。
     */
    suspend fun submitFiles(
        files: List<File>,
        kind: FeedPipeline.Kind,
        enableThinking: Boolean,
    ): String? {
        // Each submission gets a new random id, which names both the staging area and the task
        // row.
        val taskId = UUID.randomUUID().toString()
        // 图片按文件名自然排序；其他类型保持传入顺序。
        val ordered = if (kind == FeedPipeline.Kind.IMAGE) files.sortedWith(compareBy(NATURAL_ORDER) { it.name }) else files
        val staged = withContext(Dispatchers.IO) {
            // 桌面：File 直接开流；名称取文件名。
            val opened = ordered.map { f ->
                { runCatching { f.inputStream() }.getOrNull() }
            }
            val names = ordered.map { f -> f.name.ifBlank { "所选文件" } }
            // Openers are passed instead of open streams, and a file that fails to open yields
            // null rather than throwing.
            FeedStaging.stage(filesDir, taskId, opened, names)
        }
        // If nothing was staged, the partial staging area is removed and no task row is ever
        // written.
        if (staged == 0) {
            FeedStaging.clear(filesDir, taskId)
            return null
        }
        // 没能暂存的附件序号记入 skippedRaw，交给工作者处理。
        val stagedIndexes = withContext(Dispatchers.IO) {
            // Staged file names are read as an index before '_'. Names whose prefix is not an
            // integer are ignored.
            FeedStaging.files(filesDir, taskId).mapNotNull { it.name.substringBefore('_').toIntOrNull() }.toSet()
        }
        // Indexes are 1-based. For example, if 3 files were selected and indexes {1,3} were
        // staged, skippedRaw is "2".
        val skippedRaw = (1..ordered.size)
            .filterNot { it in stagedIndexes }
            .joinToString(",")
        // 先登记任务行，再入队。
        openTask(taskId, kind, enableThinking)
        // A fresh submission does not wait for the network.
        enqueue(taskId, kind, enableThinking, skippedRaw, needsNetwork = false)
        return taskId
    }

    /** 登记一段文本。返回 taskId（空文本返回 null）。文本体存暂存区。 */
    suspend fun submitText(text: String): String? {
        // Blank text is rejected before anything touches the disk.
        if (text.isBlank()) return null
        val taskId = UUID.randomUUID().toString()
        // 文本体先写进暂存区；写入失败则不登记任务。
        val staged = withContext(Dispatchers.IO) {
            FeedStaging.stageText(filesDir, taskId, text, "一段文本")
        }
        if (!staged) {
            FeedStaging.clear(filesDir, taskId)
            return null
        }
        openTask(taskId, FeedPipeline.Kind.TEXT, enableThinking = false)
        enqueue(taskId, FeedPipeline.Kind.TEXT, enableThinking = false, skippedRaw = "", needsNetwork = false)
        return taskId
    }

    /**
     * 把未结束的任务重新入队继续处理。
     * 暂挂（SUSPENDED）的任务入队时要求网络可用。
     */
    suspend fun resumePending() {
        withContext(Dispatchers.IO) {
            // 没有暂存文件的任务无法续跑，连同它的页一起删除。
            val ids = dao.getAllTaskIds()
            // The task is dropped only when its staging area has no files. Its pages are deleted
            // before the task row.
            for (id in ids) {
                if (FeedStaging.files(filesDir, id).isEmpty()) {
                    dao.deletePages(id)
                    dao.deleteTask(id)
                }
            }
            // 清掉不属于任何任务的暂存文件。
            FeedStaging.sweep(filesDir, dao.getAllTaskIds().toSet())

            // Live tasks are read after the cleanup, so deleted tasks are not re-enqueued.
            for (t in dao.getLiveTasks()) {
                // A stored kind that no longer parses is skipped and its row is left untouched.
                val k = runCatching { FeedPipeline.Kind.valueOf(t.kind) }.getOrNull() ?: continue
                FileLogger.d(TAG, "启动接着跑：${t.taskId}（${t.status}）")
                // Resumed jobs pass an empty skip list. Only SUSPENDED tasks require the network.
                enqueue(
                    t.taskId, k, t.enableThinking, skippedRaw = "",
                    needsNetwork = t.status == "SUSPENDED",
                )
            }
        }
    }

    // 登记一条 RUNNING 状态的任务行。
    private suspend fun openTask(taskId: String, kind: FeedPipeline.Kind, enableThinking: Boolean) {
        withContext(Dispatchers.IO) {
            dao.insertTask(
                FeedTask(taskId, kind.name, enableThinking, 0, "RUNNING"),
            )
        }
    }

    // 首次登记用 needsNetwork = false；任务暂挂后以 needsNetwork = true 重新入队。
    private fun enqueue(
        taskId: String,
        kind: FeedPipeline.Kind,
        enableThinking: Boolean,
        skippedRaw: String,
        needsNetwork: Boolean,
    ) {
        // The first merge stores 1 and each later one adds 1, giving job ids such as "feed:<id>#1"
        // and then "feed:<id>#2".
        val round = rounds.merge(taskId, 1) { a, b -> a + b } ?: 1
        runner.enqueue("$JOB_PREFIX$taskId#$round", needsNetwork) {
            // 串行：同一时刻只跑一个任务，跑完这个才轮到下一个。
            serial.withLock {
                // requeue calls enqueue again while the lock is held. The new job waits for this
                // job to release the mutex.
                val outcome = FeedTaskRunner.run(
                    dao = dao,
                    filesDir = filesDir,
                    network = network,
                    taskId = taskId,
                    kind = kind,
                    enableThinking = enableThinking,
                    skippedRaw = skippedRaw,
                    makePipeline = { makePipeline(taskId) },
                    onProgress = { listener.onProgress(taskId, it) },
                    requeue = { enqueue(taskId, kind, enableThinking, skippedRaw, needsNetwork = true) },
                )
                // 任务未暂挂时释放轮次；暂挂（Suspended）保留轮次，重新入队时递增。
                if (outcome !is FeedTaskRunner.Outcome.Suspended) rounds.remove(taskId)
                // The runner always receives SUCCESS, and the actual outcome reaches the upper
                // layer only through the listener.
                listener.onFinished(taskId, kind, outcome)
                JobResult.SUCCESS
            }
        }
    }

    private companion object {
        /**
         * This tag is used for the resume log line.
         */
        const val TAG = "FeedWorker"
        const val JOB_PREFIX = "feed:"
    }
}

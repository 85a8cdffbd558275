/*
 * Copies feed inputs into a per-task folder under feed/ in the app files directory. Each copy's
 * name is prefixed with its queue position, so sorting by name gives back the queue order. stage
 * and stageText write the copies, files and originalName read them back, and clear and sweep
 * delete folders. sweep removes the folder of every task id not in the set it receives. root
 * creates the feed folder on demand, so every entry point can run before anything has been staged.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger
import java.io.File
import java.io.InputStream

/**
 * 投喂文件暂存：在应用私有目录 `feed/<taskId>/` 下暂存副本。
 *
 * 命名：`%03d_<原文件名>`（序号保队列顺序 + 保扩展名）。
 * [sweep] 清理不再需要的暂存目录。
 */
object FeedStaging {

    private const val TAG = "FeedStaging"
    private const val ROOT = "feed"
    /**
     * Zero-padding to 3 digits keeps name order equal to numeric order only up to 999 items.
     */
    private const val INDEX_WIDTH = 3

    private fun root(filesDir: File): File = File(filesDir, ROOT).apply { if (!exists()) mkdirs() }

    private fun dir(filesDir: File, taskId: String): File = File(root(filesDir), taskId)

    /**
     * 把一批文件复制进该任务暂存目录（按序号 `%03d_` 保队列顺序 + 扩展名），返回真实落盘份数。
     * - [opens] 与 [names] 一一对应：opens[i] 打开第 i 份字节流（供复制），names[i] 原文件名。
     * - 逐份隔离：打开返回 null 或复制抛异常 → 跳过该份，不影响其余各份；序号按原位置编号。
     * - names[i] 缺失时以 "file" 兜底。
     */
    fun stage(
        filesDir: File,
        taskId: String,
        opens: List<() -> InputStream?>,
        names: List<String>,
    ): Int {
        val d = dir(filesDir, taskId).apply { if (!exists()) mkdirs() }
        var staged = 0
        opens.forEachIndexed { idx, open ->
            val name = (names.getOrNull(idx) ?: "file").replace(File.separatorChar, '_')
            // Numbering uses the original position, for example index 0 with x.pdf gives
            // 001_x.pdf, so a skipped item leaves a gap such as 001 then 003.
            val tag = "%0${INDEX_WIDTH}d_%s".format(idx + 1, name)
            val target = File(d, tag)
            try {
                val input = open()
                if (input != null) {
                    // use closes both streams even when copyTo throws.
                    input.use { inp -> target.outputStream().use { out -> inp.copyTo(out) } }
                } else {
                    FileLogger.w(TAG, "打不开这一份，跳过（第 ${idx + 1} 份）")
                }
                // 只有实际落盘且非空才计数，否则清掉残留文件
                if (target.exists() && target.length() > 0L) staged++ else target.delete()
            } catch (e: Exception) {
                FileLogger.w(TAG, "复制失败，跳过（第 ${idx + 1} 份）：${e.javaClass.simpleName}")
                // Removes whatever was partly written before the exception.
                target.delete()
            }
        }
        FileLogger.d(TAG, "暂存完成：$staged 份（任务 $taskId）")
        return staged
    }

    /**
     * 纯文本暂存：落成单份 `001_<name>.txt` 进该任务暂存目录。
     * 写成且非空返回 true；写失败返回 false。
     */
    fun stageText(filesDir: File, taskId: String, text: String, name: String): Boolean {
        val d = dir(filesDir, taskId).apply { if (!exists()) mkdirs() }
        // The prefix is always 001, so calling again with the same name overwrites the earlier
        // file.
        val tag = "%0${INDEX_WIDTH}d_%s.txt".format(1, name)
        val target = File(d, tag)
        return try {
            target.writeText(text)
            // Empty text gives a zero-length file and a false result.
            target.exists() && target.length() > 0L
        } catch (e: Exception) {
            FileLogger.w(TAG, "文本落盘失败：${e.javaClass.simpleName}")
            target.delete(); false
        }
    }

    /** 该任务暂存文件，按序号升序（`001_` < `002_`） —— 即队列顺序。 */
    fun files(filesDir: File, taskId: String): List<File> =
        dir(filesDir, taskId).listFiles()?.sortedBy { it.name } ?: emptyList()

    /** 去掉序号前缀，得回原文件名。 */
    fun originalName(file: File): String = file.name.substringAfter('_', file.name)

    /** 清该任务暂存。 */
    fun clear(filesDir: File, taskId: String) {
        val d = dir(filesDir, taskId)
        if (!d.exists()) return
        // deleteRecursively can remove part of the tree and still return false; that case is only
        // logged.
        val ok = d.deleteRecursively()
        FileLogger.d(TAG, if (ok) "暂存已清（任务 $taskId）" else "暂存清理未尽（任务 $taskId）")
    }

    /**
     * 清除不在 [aliveTaskIds] 里的暂存目录。
     */
    fun sweep(filesDir: File, aliveTaskIds: Set<String>) {
        // Returns early when the root cannot be listed.
        val children = root(filesDir).listFiles() ?: return
        var n = 0
        children.forEach { child ->
            if (child.isDirectory && child.name !in aliveTaskIds && child.deleteRecursively()) n++
        }
        if (n > 0) FileLogger.d(TAG, "清掉 $n 份残留暂存")
    }
}

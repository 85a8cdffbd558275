/*
 * Appends timestamped log lines to one file and cuts it back to its tail when it grows too large.
 * The write, enqueueExclusive and clearInOrder methods go through one single-thread executor, so
 * they run in the order they were submitted. The logCrash, clear and snapshotTo methods run on the
 * caller's thread instead. Every file access takes fileLock, so these synchronous calls never
 * interleave with a queued write or trim. Nothing touches disk until file is set.
 */
package com.zaltetor.huibrain2.core.log

import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 单个调试日志文件的写入器。
 *
 * [replaceFile] 是裁剪时用 tmp 替换原文件的替换点，默认用 renameTo。
 *
 *  - 异步：单后台线程写，业务线程不阻塞
 *  - 路径留空即空操作：未设置日志文件前一切日志方法安全 no-op（不抛、不建文件）
 *  - 只追加写入 + 文件 >5MB 时只保留末尾约 2.5MB
 */
class LogFileWriter(
    private val onError: (String) -> Unit,
    private val replaceFile: (tmp: File, target: File) -> Boolean = { tmp, target ->
        tmp.renameTo(target)
    }
) {
    /** 调试日志文件；null=未设置路径，写入/清空为安全空操作。 */
    @Volatile
    var file: File? = null

    /** 单线程后台写入：业务线程不阻塞 I/O，写入有序且与清空互斥。 */
    private val logExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    // Held by executor tasks and by caller threads alike around every write, trim, clear and copy
    // of the log file.
    private val fileLock = Any()

    /**
     * 在写入线程上、[fileLock] 内执行 [task]，使调用方的文件操作与日志写入互斥。
     */
    fun enqueueExclusive(task: () -> Unit) {
        // The task queues behind earlier write calls, so their lines are already on disk when it
        // runs.
        logExecutor.execute { synchronized(fileLock) { task() } }
    }

    /**
     * 记录崩溃：带完整堆栈写入日志文件。未设置日志文件时静默跳过。
     * 在调用线程同步写入，但在 [fileLock] 内与其它日志写入互斥。
     */
    fun logCrash(threadName: String, throwable: Throwable) {
        try {
            val targetFile = file ?: return
            val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
            val stackTrace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
            synchronized(fileLock) {
                // Written synchronously instead of queued, so the record is on disk before this
                // returns; lines still waiting in the executor are written after it.
                FileWriter(targetFile, true).use { w ->
                    w.append("$time E/CRASH: ======== 应用崩溃 ========\n")
                    w.append("$time E/CRASH: 发生崩溃的线程：$threadName\n")
                    w.append("$time E/CRASH: 异常信息：${throwable.message}\n")
                    w.append("$time E/CRASH: 完整堆栈：\n$stackTrace\n")
                    w.append("$time E/CRASH: ===========================\n")
                }
            }
        } catch (e: Exception) {
            // Failures are only reported and never rethrown, so a crash handler calling this is
            // not interrupted.
            onError("记录崩溃日志失败: ${e.message}")
        }
    }

    /**
     * 写一行日志（异步）。
     * 行格式「时间 级别/标签: 消息」。
     * 未设置日志文件时静默不写（不抛、不建文件）。
     *
     * 文件超过 [MAX_BYTES] 时在 logExecutor 后台裁剪。
     */
    fun write(level: String, tag: String, message: String) {
        // The file is read once here, so the line goes to the file set at call time even if file
        // changes before the task runs.
        val targetFile = file ?: return
        logExecutor.execute {
            try {
                // The timestamp is taken on the writer thread, so it records when the line was
                // written rather than when write was called.
                val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
                synchronized(fileLock) {
                    FileWriter(targetFile, true).use { w ->
                        w.append("$time $level/$tag: $message\n")
                    }
                    // The size is checked inside the same lock as the append, so no other write
                    // can land between the check and the trim.
                    if (targetFile.length() > MAX_BYTES) trim(targetFile)
                }
            } catch (e: Exception) {
                onError("写入日志文件失败: ${e.message}")
            }
        }
    }

    /**
     * 裁剪：文件超过 [KEEP_BYTES] 时，只保留末尾约 [KEEP_BYTES] 字节（从下一整行开始），
     * 先写入 tmp，再用 [replaceFile] 替换原文件。
     *
     * 替换失败时保留原文件不动并删除 tmp，本次不裁。
     */
    private fun trim(f: File) {
        val tmp = File(f.parentFile, "huibrain2_debug_log.txt.tmp")
        try {
            val size = f.length()
            // When called from write, the size already exceeds MAX_BYTES, which is twice
            // KEEP_BYTES.
            if (size <= KEEP_BYTES) return
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(size - KEEP_BYTES)
                // This reads up to the next line end, so the kept tail starts on a whole line and
                // ends up slightly under KEEP_BYTES.
                raf.readLine() // 跳过可能被截断的首行
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    // Copies from after that line to the end of the file in 64 KiB chunks.
                    while (raf.read(buf).also { n = it } > 0) out.write(buf, 0, n)
                }
            }
            if (!replaceFile(tmp, f)) {
                // 改名失败：保留原文件（下次写入若仍超限会再次裁剪），删除 tmp。
                onError("日志裁剪改名失败，本次不裁")
                tmp.delete()
            }
        } catch (e: Exception) {
            onError("日志裁剪失败：${e.message}")
            // Wrapped in runCatching so a failing delete cannot throw out of the catch block.
            runCatching { tmp.delete() }
        }
    }

    /** 在调用线程同步清空日志。无日志文件时安全空操作。 */
    fun clear() {
        val targetFile = file ?: return
        try {
            synchronized(fileLock) {
                // Lines already queued but not yet written land after this clear; clearInOrder
                // avoids that.
                targetFile.writeText("")
            }
        } catch (e: Exception) {
            onError("清空日志失败: ${e.message}")
        }
    }

    /**
     * 按序清空：把清空投进写入队列并等待执行完成，使排在前面的写入先落地、随后被清空覆盖。
     * 同时删除裁剪留下的 tmp 文件。
     */
    fun clearInOrder() {
        val targetFile = file ?: return
        try {
            // 串行执行 + 等完成；3 秒超时兜底，避免异常时卡死调用方。
            val clearTask = logExecutor.submit(Runnable {
                synchronized(fileLock) {
                    targetFile.writeText("")
                    File(targetFile.parentFile, "huibrain2_debug_log.txt.tmp").delete()
                }
            })
            // On timeout the error is reported, but the task is not cancelled and may still clear
            // the file later.
            clearTask.get(CLEAR_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            onError("按序清空日志失败: ${e.message}")
        }
    }

    /**
     * 把当前日志拷贝为导出快照。拷贝在 fileLock 内做，与写入和裁剪互斥。
     * 返回快照 File；失败时经 onError 报告并返回 null。源日志文件不受影响。
     *
     * @param dir 快照所在目录
     */
    fun snapshotTo(dir: File): File? = try {
        // error throws IllegalStateException, which is caught below, so an unset path returns
        // null.
        val src = file ?: error("日志文件还没给定")
        dir.mkdirs()
        val snap = File(dir, "huibrain2_debug_log.txt")
        // Holding the lock keeps a trim from replacing the file mid-copy, and overwrite replaces
        // any earlier snapshot.
        synchronized(fileLock) { src.copyTo(snap, overwrite = true) }
        snap
    } catch (e: Exception) {
        onError("导出日志失败：${e.message}")
        null
    }

    companion object {
        /** 日志文件名。 */
        const val LOG_FILE_NAME = "huibrain2_debug_log.txt"

        /** 超过此大小触发裁剪（5MB）。 */
        const val MAX_BYTES = 5L * 1024 * 1024

        /**
         * 2,621,440 = 2.5 × 1024 × 1024, exactly half of MAX_BYTES.
         */
        const val KEEP_BYTES = 2_621_440L // 裁剪后保留的字节数（2.5MB）

        /** [clearInOrder] 等待清空任务执行完成的上限。 */
        private const val CLEAR_WAIT_MS = 3000L
    }
}

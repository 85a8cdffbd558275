/*
 * Routes FileLogger's debug, warning and error calls into a log file in the given directory, and
 * records uncaught exceptions there before handing them to any handler installed earlier.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.log.LogFileWriter
import java.io.File

/** 桌面端运行日志：把 [FileLogger] 接到 logs 目录下的 [LogFileWriter]，未捕获的异常也记入。 */
object DesktopLog {
    /** 已装好的写入器；null = 还没 [install]。 */
    @Volatile
    var writer: LogFileWriter? = null

    fun install(logsDir: File) {
        logsDir.mkdirs()
        // Failures reported by the writer itself go to stderr instead of the log.
        val w = LogFileWriter(onError = { System.err.println("E/DesktopLog: $it") })
        w.file = File(logsDir, LogFileWriter.LOG_FILE_NAME)
        writer = w
        FileLogger.install(object : FileLogger.Sink {
            override fun d(tag: String, message: String) = w.write("D", tag, message)
            override fun e(tag: String, message: String) = w.write("E", tag, message)
            override fun w(tag: String, message: String) = w.write("W", tag, message)
        })
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first, so calling install twice logs a crash through
        // both writers.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            w.logCrash(t.name, e)
            previous?.uncaughtException(t, e)
        }
    }
}

package com.zaltetor.huibrain2.core.log

/**
 * 文件日志门面。
 *
 * 装配层通过 [install] 注入真实的 [Sink]；未安装时只打印到标准输出，不落盘、不抛。
 * 写入 sink 失败时同样退回标准输出，并打印一条失败提示。
 */
object FileLogger {

    /** 落盘 sink 的唯一可替换点；null 表示未安装。 */
    @Volatile
    private var sink: Sink? = null

    /** 注入（或以 null 移除）落盘 sink。 */
    fun install(sink: Sink?) {
        this.sink = sink
    }

    /** 调试级。 */
    fun d(tag: String, message: String) = emit("D", tag, message) { it.d(tag, message) }

    /** 错误级。 */
    fun e(tag: String, message: String) = emit("E", tag, message) { it.e(tag, message) }

    /** 警告级。 */
    fun w(tag: String, message: String) = emit("W", tag, message) { it.w(tag, message) }

    private inline fun emit(level: String, tag: String, message: String, write: (Sink) -> Unit) {
        // 未安装 sink：只打印到标准输出。
        val target = sink
        if (target == null) {
            println("$level/$tag: $message")
            return
        }
        // sink 抛出时退回标准输出，并提示写入失败。
        try {
            write(target)
        } catch (e: Throwable) {
            println("$level/$tag: $message")
            println("E/FileLogger: 日志写入失败：${e::class.simpleName}")
        }
    }

    /**
     * 落盘 sink 抽象。
     */
    interface Sink {
        fun d(tag: String, message: String)
        fun e(tag: String, message: String)
        fun w(tag: String, message: String)
    }
}

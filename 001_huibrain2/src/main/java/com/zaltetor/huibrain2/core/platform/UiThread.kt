package com.zaltetor.huibrain2.core.platform

/**
 * 界面线程：界面态写入只能发生在 isCurrent() 为真的线程上；
 * 其它线程的任务经 enqueue 送至该线程执行。
 */
interface UiThread {
    fun isCurrent(): Boolean
    /**
     * Must run task on the thread where isCurrent() returns true.
     */
    fun enqueue(task: Runnable)
}

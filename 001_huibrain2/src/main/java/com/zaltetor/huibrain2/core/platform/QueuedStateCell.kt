/*
 * A UI-thread state cell that merges posts: post from any thread stores the newest value in
 * pending and enqueues land only if nothing is queued yet. Land then takes and resets pending
 * under the lock and applies it through set on the UI thread, which fires onChange.
 */
package com.zaltetor.huibrain2.core.platform

/**
 * 异步事件落界面态的共享实现：current 仅界面线程写；其它线程 post 经 ui.enqueue 封送
 * （排队期间只保留最新值）。
 *
 * @param initial 初值（当前值 = 初值直到首次落地；排队期间的多次 post 将被合并）
 * @param onChange 界面线程侧每次落地的副作用，无则默认 no-op
 */
class QueuedStateCell<T>(
    initial: T?,
    private val ui: UiThread,
    private val onChange: (T) -> Unit = {},
) : StateCell<T> {
    @Volatile
    private var current: T? = initial

    // queued 哨兵：用 Any? 引用相等判"未排过"
    private val lock = Any()
    private var pending: Any? = NOT_SET
    private val land = Runnable {
        val value: Any?
        synchronized(lock) {
            value = pending
            pending = NOT_SET
        }
        @Suppress("UNCHECKED_CAST")
        set(value as T)
    }

    override val value: T? get() = current

    override fun set(v: T) {
        check(ui.isCurrent()) { "StateCell.set 只能在界面线程调" }
        current = v
        onChange(v)
    }

    override fun post(v: T) {
        val needEnqueue: Boolean
        synchronized(lock) {
            // For example, three posts before land runs cause one enqueue, and land applies only
            // the third value.
            needEnqueue = pending === NOT_SET
            pending = v
        }
        if (needEnqueue) ui.enqueue(land)
    }

    private companion object {
        val NOT_SET = Any()
    }
}

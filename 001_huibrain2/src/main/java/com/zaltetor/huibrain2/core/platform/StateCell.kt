package com.zaltetor.huibrain2.core.platform

/**
 * 界面态状态槽：承载一份界面态，状态在界面线程顺序落地。
 *
 * set 只能在界面线程调；post 可在任意线程调，封送到界面线程后落地。
 */
interface StateCell<T> {
    /**
     * Nullable, so a cell may hold no value before its first set.
     */
    val value: T?
    fun set(v: T)
    fun post(v: T)
}

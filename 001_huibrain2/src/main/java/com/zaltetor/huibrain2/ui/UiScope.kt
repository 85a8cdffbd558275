package com.zaltetor.huibrain2.ui

/**
 * ViewModel 侧发后台协程 + 回调结果的接口，便于在测试中替换实现。
 */
interface UiScope {
    /** 跑 [work]，完成后把结果交给 [onResult]。 */
    fun <T> launchOnUi(work: suspend () -> T, onResult: (T) -> Unit)
}

package com.zaltetor.huibrain2.ui

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 把"按经过时间刷新 UI"（如「已用 X 秒」），与一个耗时的挂起调用的生命周期
 * 绑死：[block] 先正常返回、再取消定时器；[block] 抛异常时定时器同样被取消再把错误抛出。
 * 把"启定时器 → try/finally 取消"收在这里，保证不会漏关。tick 间隔由调用方给。
 * 纯逻辑，不碰 Android。
 */
object Ticker {
    /**
     * 起一个按 [periodMs] 间隔调用 onTick(本次 [block] 已用毫秒) 的定时器，包住 [block]，
     * 结束（正常或抛异常）后取消定时器再返回结果 / 把异常抛出。
     */
    suspend fun <T> around(
        periodMs: Long,
        onTick: (elapsedMs: Long) -> Unit,
        block: suspend () -> T,
    ): T = coroutineScope {
        val start = System.currentTimeMillis()
        val ticker = launch {
            while (true) {
                // Delay runs before the first tick, so a block that finishes within periodMs never
                // triggers onTick.
                delay(periodMs)
                onTick(System.currentTimeMillis() - start)
            }
        }
        try {
            block()
        } finally {
            // coroutineScope waits for its children, so without this cancel the endless loop would
            // keep around from ever returning.
            ticker.cancel()
        }
    }
}

/*
 * Runs a suspending block while polling an optional network probe, and cuts the work short once
 * the network is confirmed gone. Before starting it waits for connectivity. During the run a
 * watcher coroutine and the work share a flag, so that a cancellation caused by the network
 * dropping surfaces as NetworkLost.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.core.platform.NetworkProbe
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * “看网运行”。跑一段真实请求时，同时轮询 [NetworkProbe]：一旦掉线，立刻取消那段 IO、
 * 抛 [NetworkLost]。两个用处：
 *   - Run 期间掉线 → 快速失败，别死等 IO 超时
 *   - 开工前没网 → 不白烧一次调用，转入等网
 *
 * probe 为 null 时，直接执行 block，不做任何探测。
 */
object NetworkWatch {

    /** 连续这么多次轮询都判离线才算真掉线（抗抖，避免一次切网闪断就喊救命）。 */
    const val OFFLINE_CONFIRM = 2
    /**
     * Poll interval during the run; with the defaults, two offline results in a row mean a drop is
     * confirmed about 10 s after it starts.
     */
    const val WATCH_MS = 5_000L
    /**
     * Poll interval while waiting for the network to come back before the block starts.
     */
    const val WAIT_MS = 3_000L

    /**
     * 掉线时抛出的异常。专门定义它是为了能与普通取消区分：我们取消 IO 本身就会抛 CancellationException，
     * 光靠 [NetworkProbe.isOffline] 再探一次可能恰好已恢复而认不出掉线，会把一次真掉线错判成普通取消。
     */
    class NetworkLost : IOException("看网看到断了，这一下作废")

    suspend fun <T> run(
        probe: NetworkProbe?,
        onOffline: (suspend () -> Unit)? = null,
        watchMs: Long = WATCH_MS,
        waitMs: Long = WAIT_MS,
        block: suspend () -> T,
    ): T {
        if (probe == null) return block()          // 没有探测器：直接执行
        // 开工前：一上来就没网，不白烧一次调用；转入等网（每 waitMs 抽一次查）
        if (offline(probe)) {
            onOffline?.invoke()
            // onOffline fires once, then this loops until the probe reports online.
            while (offline(probe)) delay(waitMs)
        }
        return coroutineScope {
            // Only the watcher sets this, just before it cancels the work, so the catch can tell a
            // network cancel from any other.
            val lost = AtomicBoolean(false)
            val work = async { block() }
            val watcher = launch {
                var misses = 0
                while (true) {
                    delay(watchMs)
                    if (offline(probe)) {
                        // For example, offline at 5 s and 10 s gives misses = 2 and cancels.
                        // Offline, then online, then offline resets the count and does not cancel.
                        if (++misses >= OFFLINE_CONFIRM) { lost.set(true); work.cancel(); return@launch }
                    } else misses = 0
                }
            }
            try {
                work.await()
            } catch (e: CancellationException) {
                // 靠“掉线触发的取消”认定失联，不依赖探测恢复时点；其他取消仍原样外抛
                if (lost.get()) throw NetworkLost()
                throw e
            } finally {
                // The watcher loops forever, so the scope could not return until it is cancelled.
                watcher.cancel()
            }
        }
    }

    /**
     * Runs the probe on the IO dispatcher rather than the caller's.
     */
    private suspend fun offline(p: NetworkProbe): Boolean = withContext(Dispatchers.IO) { p.isOffline() }
}

/*
 * Runs named background jobs on the given scope, with at most one live job per name. enqueue
 * launches a coroutine that loops in runUntilDone: it waits while offline if the job needs the
 * network, runs the work, and on RETRY sleeps for backoffFor(attempt) before trying again. The
 * running map, guarded by lock, is shared by enqueue, isActive and each job's finally block.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.NetworkProbe
import com.zaltetor.huibrain2.data.JobResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 桌面版后台活的执行器：同名互斥；work 抛出的异常 catch 后按本次失败（FAILURE，不重试）；
 * RETRY → 指数退避后重来；离线 → 等网恢复再做。
 */
class DesktopJobRunner(
    private val scope: CoroutineScope,
    private val network: NetworkProbe,
    private val backoffBaseMs: Long = 30_000L,
    private val backoffMaxMs: Long = 5 * 60 * 60_000L,
    private val networkPollMs: Long = 3_000L
) {
    private val lock = Any()
    private val running = mutableMapOf<String, Job>()

    /** 返回 false = 同名活仍在跑，本次跳过（不堆积）。 */
    fun enqueue(name: String, needsNetwork: Boolean = true, work: suspend () -> JobResult): Boolean {
        synchronized(lock) {
            if (running[name]?.isActive == true) return false
            val job = scope.launch {
                try {
                    runUntilDone(name, needsNetwork, work)
                } finally {
                    // Checked by identity because, once this job stops being active, enqueue may
                    // already have stored a newer job under the same name, and that entry must
                    // stay.
                    synchronized(lock) { if (running[name] === coroutineContext[Job]) running.remove(name) }
                }
            }
            running[name] = job
            return true
        }
    }

    fun isActive(name: String): Boolean = synchronized(lock) { running[name]?.isActive == true }

    /** 退避梯度：base × 2^attempt，封顶 max。 */
    fun backoffFor(attempt: Int): Long {
        var d = backoffBaseMs
        // Capping at each doubling keeps d from overflowing: with defaults, attempt 0 gives 30 s,
        // 2 gives 120 s, and 10 or more hits the 18,000,000 ms cap.
        repeat(attempt) { d = (d * 2).coerceAtMost(backoffMaxMs) }
        return d.coerceAtMost(backoffMaxMs)
    }

    private suspend fun runUntilDone(name: String, needsNetwork: Boolean, work: suspend () -> JobResult) {
        var attempt = 0
        while (true) {
            // Checked before every attempt; time spent offline does not raise attempt.
            if (needsNetwork) while (network.isOffline()) delay(networkPollMs)
            val result = try {
                work()
            } catch (c: CancellationException) {
                // Rethrown so cancellation ends the loop rather than being logged and counted as a
                // failure.
                throw c
            } catch (e: Exception) {
                FileLogger.e(TAG, "后台活「$name」异常，本次记失败：${e.javaClass.simpleName} / ${e.message}")
                JobResult.FAILURE
            }
            when (result) {
                JobResult.SUCCESS, JobResult.FAILURE -> return
                JobResult.RETRY -> {
                    val wait = backoffFor(attempt)
                    attempt++
                    FileLogger.d(TAG, "后台活「$name」要求重来，${wait / 1000} 秒后再试（第 $attempt 次）")
                    delay(wait)
                }
            }
        }
    }

    private companion object {
        const val TAG = "DesktopJobRunner"
    }
}

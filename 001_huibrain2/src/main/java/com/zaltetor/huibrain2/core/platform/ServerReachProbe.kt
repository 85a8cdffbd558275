/*
 * Checks once whether the network is reachable. isOffline reuses the last answer within cacheMs.
 * Otherwise it reports offline when no usable interface exists or the target cannot be resolved
 * and connected within budgetMs. If the check throws, it logs and answers online. DNS runs on a
 * daemon pool so that a hung lookup is dropped after the budget, and the connect timeout is
 * whatever budget is left.
 */
package com.zaltetor.huibrain2.core.platform

import com.zaltetor.huibrain2.core.log.FileLogger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 网络状态的单次实测探测。
 *
 *  - 单次探测判定：无可用网卡 OR 业务端点不可达 ⇒ 离线
 *  - 保守方向：判不出当「网络可用」，不报离线
 *  - cacheMs 内复用上次结果
 *
 * 「可达」= 在 budgetMs 内完成 DNS 解析与建连；建连超时用解析后剩余的预算。
 */
class ServerReachProbe(
    // 看网目标：业务端点 host + port；null → 不可判，不判离线
    private val target: () -> Pair<String, Int>?,
    private val budgetMs: Long = 5000L,    // 总探测预算（解析+建连共享）
    private val cacheMs: Long = 2000L,     // 结果复用窗口
    private val hasInterface: () -> Boolean = ::anyInterfaceUp, // 可注入（如测试）
) : NetworkProbe {
    @Volatile private var lastAt = 0L
    @Volatile private var lastOffline = false

    private val resolver: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "看网-解析").apply { isDaemon = true }
    }

    override fun isOffline(): Boolean {
        val now = System.currentTimeMillis()
        // lastAt starts at 0, so the first call always probes. With cacheMs 2000, a call 1500 ms
        // after the last probe ended returns lastOffline.
        if (now - lastAt < cacheMs) return lastOffline
        val off = try {
            // 网卡不通 OR 端点不通 = 离线
            !hasInterface() || !reachable()
        } catch (e: Throwable) {
            FileLogger.w("FeedPipeline", "网络状态读取失败：${e.javaClass.simpleName} / ${e.message}")
            false   // 不可判 → 默认在线（保守）
        }
        lastOffline = off
        lastAt = System.currentTimeMillis()   // 以探测结束时刻起算缓存窗口
        return off
    }

    // 单次探测预算 budgetMs：DNS 解析交给带超时的线程（可能卡住）、建连用剩余时间
    private fun reachable(): Boolean {
        val (host, port) = target() ?: return true  // 不可判 → 不判否（保守）
        val start = System.currentTimeMillis()
        val addr = try {
            resolver.submit(Callable { InetAddress.getByName(host) })
                .get(budgetMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) { return false }  // 解析超时/失败 = 不可达
        // With a 5000 ms budget and a 4200 ms lookup, 800 ms remain for connect. coerceAtLeast(1)
        // keeps the timeout positive, because 0 would make Socket.connect wait with no limit.
        val remain = (budgetMs - (System.currentTimeMillis() - start)).coerceAtLeast(1)
        return try {
            Socket().use { it.connect(InetSocketAddress(addr, port), remain.toInt()) }
            true
        } catch (e: Exception) { false }
    }
}

/*
 * Desktop offline check: the singleton passes isOffline to a ServerReachProbe aimed at the host
 * and port parsed from AuthConfig.BASE_URL, and anyInterfaceUp is that probe's default interface
 * test.
 */
package com.zaltetor.huibrain2.core.platform

import com.zaltetor.huibrain2.model.AuthConfig
import java.net.NetworkInterface
import java.net.URI

/** 桌面端网络状态探测：委托 ServerReachProbe 判定是否离线。 */
object DesktopNetworkProbe : NetworkProbe {
    // 看网目标 = 业务端点；单次 isOffline() 判定见 ServerReachProbe。
    private val probe = ServerReachProbe(target = { serverOf(AuthConfig.BASE_URL) })

    override fun isOffline(): Boolean = probe.isOffline()
}

// URL → (host, port)：scheme 决定默认端口；解析失败返回 null（由 ServerReachProbe 按「不可判」处理，不判离线）
fun serverOf(url: String): Pair<String, Int>? = runCatching {
    val u = URI(url)
    val host = u.host ?: return@runCatching null
    val port = if (u.port > 0) u.port else if (u.scheme == "http") 80 else 443
    host to port
}.getOrNull()

// 是否存在「非回环、非虚拟、已启用、带地址」的网卡（拔网线/无网卡的瞬时判定）
fun anyInterfaceUp(): Boolean =
    (NetworkInterface.getNetworkInterfaces()?.iterator()?.asSequence() ?: emptySequence()).any { nif ->
        nif.isUp && !nif.isLoopback && !nif.isVirtual && nif.inetAddresses.hasMoreElements()
    }

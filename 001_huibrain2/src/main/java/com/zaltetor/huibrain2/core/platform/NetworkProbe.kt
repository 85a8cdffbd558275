package com.zaltetor.huibrain2.core.platform

/**
 * 网络状态门面。
 */
interface NetworkProbe {
    /** true 表示「确证离线」；判不出时不算离线。 */
    fun isOffline(): Boolean
}

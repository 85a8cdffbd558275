/*
 * Reads Windows boot, wall and awake times and the current session's lock state through JNA,
 * returning fallbacks instead of throwing. kernel and wts load lazily on first use. A failed load
 * is logged and cached as null, so later calls go straight to the fallback without retrying.
 * sessionLocked frees the WTS buffer once it has read the flag.
 */
package com.zaltetor.huibrain2.desktop

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.ui.AppLockRules
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference

/**
 * 桌面时钟形状（Windows）：经 JNA 调 kernel32 / wtsapi32 的系统函数。
 *
 * - 开机锚点 = 当前壁钟 − 开机至今（GetTickCount64）；
 * - 清醒时长 = QueryUnbiasedInterruptTime（100ns 单位折算为毫秒，不含挂起时间）。
 *
 * 两个库惰性只载一次；**任何一环抛错都降级不崩**。
 */
object WinClock {
    private const val TAG = "WinClock"

    /** 同一失败只记一次（轮询里不刷屏）。 */
    @Volatile private var warned = false

    /**
     * clocks and sessionLocked share this one flag, so after the first warning from either, later
     * failures of any kind go unlogged.
     */
    private fun warnOnce(msg: String) {
        if (!warned) {
            warned = true
            FileLogger.w(TAG, msg)
        }
    }

    /**
     * JNA binds these methods to exported functions by name, so the names must match the DLL
     * exports exactly.
     */
    private interface Kernel : Library {
        fun GetTickCount64(): Long
        fun QueryUnbiasedInterruptTime(time: LongByReference): Boolean
    }

    private interface Wts : Library {
        fun WTSQuerySessionInformationW(
            server: Pointer?, sessionId: Int, infoClass: Int,
            buffer: PointerByReference, bytes: IntByReference
        ): Boolean
        fun WTSFreeMemory(memory: Pointer)
    }

    private val kernel: Kernel? by lazy { load("kernel32", Kernel::class.java) }
    private val wts: Wts? by lazy { load("wtsapi32", Wts::class.java) }

    private fun <T : Library> load(name: String, type: Class<T>): T? = try {
        Native.load(name, type)
    } catch (t: Throwable) {
        FileLogger.w(TAG, "载不进 $name：${t.javaClass.simpleName}")
        null
    }

    /** 取不到开机时钟（库载不进或调用抛错）就退回壁钟，不抛。 */
    fun clocks(): AppLockRules.Clocks {
        val wall = System.currentTimeMillis()
        val k = kernel ?: return AppLockRules.Clocks(0L, wall, wall)
        return try {
            val uptime = k.GetTickCount64()
            val unbiased = LongByReference()
            // 100 纳秒 → 毫秒；拿不到则不扣挂起。
            val awake = if (k.QueryUnbiasedInterruptTime(unbiased)) unbiased.value / 10_000L else uptime
            // With an uptime of 3,600,000 ms, the boot anchor falls one hour before wall.
            AppLockRules.Clocks(wall - uptime, wall, awake)
        } catch (t: Throwable) {
            warnOnce("取不到开机时钟：${t.javaClass.simpleName}")
            AppLockRules.Clocks(0L, wall, wall)
        }
    }

    /**
     * 锁屏状态：WTSSessionInfoEx 结构里偏移 16 的 SessionFlags
     * = WTS_SESSIONSTATE_LOCK(0) → true；UNLOCK(1) → false；其他值 → null。
     * 拿不到（库载不进/调用失败或抛错/返回字节不足）→ null。
     */
    fun sessionLocked(): Boolean? {
        val w = wts ?: return null
        val buf = PointerByReference()
        val bytes = IntByReference()
        return try {
            if (!w.WTSQuerySessionInformationW(null, WTS_CURRENT_SESSION, WTS_SESSION_INFO_EX, buf, bytes)) {
                return null
            }
            val p = buf.value ?: return null
            try {
                // The flag is a 4-byte int at offset 16, so fewer than 20 returned bytes means it
                // cannot be read.
                if (bytes.value < 4 + FLAGS_OFFSET) null
                else when (p.getInt(FLAGS_OFFSET)) {
                    STATE_LOCK -> true
                    STATE_UNLOCK -> false
                    else -> null
                }
            } finally {
                // Runs on every path once the buffer pointer is non-null, including the null
                // result and an exception from getInt.
                w.WTSFreeMemory(p)
            }
        } catch (t: Throwable) {
            warnOnce("问不出锁屏状态：${t.javaClass.simpleName}")
            null
        }
    }

    private const val WTS_CURRENT_SESSION = -1
    private const val WTS_SESSION_INFO_EX = 25
    private const val FLAGS_OFFSET = 16L // SessionFlags 在结构里的偏移
    private const val STATE_LOCK = 0
    private const val STATE_UNLOCK = 1
}

/*
 * Keeps the desktop app lock's salt, PIN hash, failure record and last clock reading in the secret
 * box under applock_ keys. Compose states expose whether the lock is enabled and whether it is
 * currently locked. startCheck compares the saved clocks with the reading taken when this object
 * was built. tick compares each reading with the previous one, and saveClocks stores the reading
 * for the next launch. check and setPin do their hashing on the Default dispatcher. The failure
 * record decides whether a wrong PIN gives a plain wrong result, a wait, a warning with the
 * attempts left, or a wipe.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.zaltetor.huibrain2.desktop.WinClock
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.AppLockRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 电脑端应用锁：解锁密码的盐和哈希、连错记录、上次时钟读数都存在凭证箱的 applock_ 项里。
 * 开着锁时，启动、Windows 锁屏或睡眠之后都要先输解锁密码；连错 10 次由调用方清数据。
 */
class DesktopAppLock(private val secrets: DesktopSecretBox) {

    /**
     * Check is the outcome of a PIN check that the UI acts on. Warn carries the number of attempts
     * left, and Wipe tells the caller to clear data.
     */
    sealed interface Check {
        object Ok : Check
        object Wrong : Check
        object Wait : Check
        data class Warn(val left: Int) : Check
        object Wipe : Check
    }

    private val enabledState = mutableStateOf(false)
    private val lockedState = mutableStateOf(false)
    val enabled: State<Boolean> get() = enabledState
    val locked: State<Boolean> get() = lockedState

    // 上一拍的时钟读数，用来发现开着小慧时的睡眠。
    private var lastTick = WinClock.clocks()

    init { reload() }

    /** 启动时：开着锁、且关着的这段时间里重启过、睡过或时钟倒退过（或没有读数），就先上锁。 */
    fun startCheck() {
        // Here lastTick is still the reading taken when this object was constructed, so it stands
        // for the current launch.
        lockedState.value = enabledState.value &&
            AppLockRules.lockedWhileClosed(AppLockRules.Clocks.decode(secrets.lockGet(KEY_CLOCKS)), lastTick)
    }

    /** 每 5 秒一拍：主界面在用时，Windows 锁了屏或刚睡醒就上锁。 */
    fun tick(active: Boolean) {
        val now = WinClock.clocks()
        // A null from sessionLocked counts as not locked. A lock that is already on is left alone.
        if (active && enabledState.value && !lockedState.value &&
            (WinClock.sessionLocked() == true || AppLockRules.lockedWhileClosed(lastTick, now))
        ) lockedState.value = true
        // The reading is stored on every tick, so sleep detection always compares two consecutive
        // ticks.
        lastTick = now
    }

    /** 关窗前记下时钟，下次启动据此判断关着时发生过什么。 */
    fun saveClocks() {
        lastTick = WinClock.clocks()
        secrets.lockSet(KEY_CLOCKS, lastTick.encode())
    }

    /** 从凭证箱重读（清数据之后锁项已没了）。 */
    fun reload() {
        // The lock counts as enabled only when both the hash and the salt are stored.
        enabledState.value = secrets.lockGet(KEY_HASH) != null && secrets.lockGet(KEY_SALT) != null
        if (!enabledState.value) lockedState.value = false
    }

    /**
     * Each email gets its own flag key, and a null email uses the bare prefix.
     */
    fun shouldSuggest(email: String?): Boolean = !enabledState.value && secrets.lockGet(suggestedKey(email)) == null

    fun markSuggested(email: String?) = secrets.lockSet(suggestedKey(email), "1")

    /**
     * reload runs first so that enabled reflects the secret box. Then unlock clears the lock, and
     * saveClocks records the reading for the next launch.
     */
    fun onLoggedIn() {
        reload()
        unlock()
        saveClocks()
    }

    /** 核对解锁密码（PBKDF2，放在后台线程）；对了清零连错，错了按规则给出下一步。 */
    suspend fun check(pin: String): Check = withContext(Dispatchers.Default) {
        val fails = AppLockRules.Fails.decode(secrets.lockGet(KEY_FAILS))
        val now = System.currentTimeMillis()
        // While blocked, the PIN is not even checked and no failure is recorded.
        if (AppLockRules.blocked(fails, now)) return@withContext Check.Wait
        val salt = secrets.lockGet(KEY_SALT)
        val hash = secrets.lockGet(KEY_HASH)
        // If no salt or hash is stored, the check passes and the failure record is cleared.
        if (salt == null || hash == null || AppLockRules.verifyPin(pin, salt, hash)) {
            secrets.lockSet(KEY_FAILS, null)
            return@withContext Check.Ok
        }
        // The new failure record is saved before the verdict is mapped, so the count survives a
        // restart.
        val (next, after) = AppLockRules.onWrong(fails, now)
        secrets.lockSet(KEY_FAILS, next.encode())
        when (after) {
            AppLockRules.AfterWrong.Wrong -> Check.Wrong
            AppLockRules.AfterWrong.Wait -> Check.Wait
            is AppLockRules.AfterWrong.Warn -> Check.Warn(after.left)
            AppLockRules.AfterWrong.Wipe -> Check.Wipe
        }
    }

    /** 设新解锁密码（开启或修改）：新盐、新哈希，连错清零。 */
    suspend fun setPin(pin: String) = withContext(Dispatchers.Default) {
        // setPin gives the lock a fresh salt each time, which changes the hash even for the same
        // PIN. It does not touch the locked state.
        val salt = AppLockRules.newSalt()
        val hash = AppLockRules.hashPin(pin, salt)
        secrets.lockSet(KEY_SALT, salt)
        secrets.lockSet(KEY_HASH, hash)
        secrets.lockSet(KEY_FAILS, null)
        enabledState.value = true
    }

    fun disable() {
        // The per-email suggestion flags are kept, so turning the lock off does not bring the
        // suggestion back.
        listOf(KEY_SALT, KEY_HASH, KEY_FAILS, KEY_CLOCKS).forEach { secrets.lockSet(it, null) }
        enabledState.value = false
        lockedState.value = false
    }

    fun unlock() {
        // The next tick measures from the moment of unlocking, not from a reading taken before the
        // lock.
        lastTick = WinClock.clocks()
        lockedState.value = false
    }

    private fun suggestedKey(email: String?) = KEY_SUGGESTED + email.orEmpty()

    private companion object {
        const val KEY_SALT = "applock_salt"
        const val KEY_HASH = "applock_hash"
        const val KEY_FAILS = "applock_fails"
        const val KEY_CLOCKS = "applock_clocks"
        const val KEY_SUGGESTED = "applock_suggested_"
    }
}

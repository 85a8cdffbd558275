/*
 * Checks DesktopAppLock against a DesktopSecretBox whose file sits in a new temp directory, so no
 * PIN, failure record or suggestion mark comes in from outside the test. The tests cover
 * escalation on wrong PINs, clearing on a right PIN, turning the lock off, suggesting a lock once
 * per account, and locking at start. A new DesktopAppLock built over the same box stands in for
 * the next app start, so anything asserted on it must have been stored in the box.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.security.DesktopSecretBox
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopAppLockTest {
    private val secrets = DesktopSecretBox(Files.createTempDirectory("applock").resolve("secrets.bin").toFile())
    private val lock = DesktopAppLock(secrets)

    @Test
    fun wrongPinsWaitThenWarnThenWipeAtTen() = runBlocking {
        lock.setPin("258013")
        repeat(4) { assertEquals(DesktopAppLock.Check.Wrong, lock.check("000000")) }
        // The fifth wrong PIN in a row gives Wait instead of Wrong.
        assertEquals(DesktopAppLock.Check.Wait, lock.check("000000"))
        // During the minute's wait even the right PIN is not checked.
        assertEquals(DesktopAppLock.Check.Wait, lock.check("258013"))
        // Overwrites the stored failure record so later checks are no longer held by the wait,
        // while the count stays at five.
        secrets.lockSet("applock_fails", "5,0")
        // Failures six to nine give Warn with 4, 3, 2, then 1 tries left.
        for (left in 4 downTo 1) assertEquals(DesktopAppLock.Check.Warn(left), lock.check("000000"))
        assertEquals(DesktopAppLock.Check.Wipe, lock.check("000000"))
    }

    @Test
    fun rightPinClearsFailuresAndDisableTurnsOff() = runBlocking {
        lock.setPin("258013")
        assertEquals(DesktopAppLock.Check.Wrong, lock.check("111111"))
        assertEquals(DesktopAppLock.Check.Ok, lock.check("258013"))
        // A right PIN removes the failure record entirely rather than storing a zero count.
        assertNull(secrets.lockGet("applock_fails"))
        lock.disable()
        assertFalse(lock.enabled.value)
        // A lock built afresh over the same box is also off, so disable is kept in the box.
        assertFalse(DesktopAppLock(secrets).enabled.value)
    }

    @Test
    fun locksOnStartWithoutSavedClocksAndSuggestsOncePerAccount() = runBlocking {
        assertTrue(lock.shouldSuggest("a@b.cn"))
        lock.markSuggested("a@b.cn")
        assertFalse(lock.shouldSuggest("a@b.cn"))
        // Suggestion marks are kept per account string.
        assertTrue(lock.shouldSuggest("c@d.cn"))
        lock.setPin("258013")
        val next = DesktopAppLock(secrets)
        // With a PIN set and no clocks saved, the next start begins locked.
        next.startCheck()
        assertTrue(next.locked.value)
        next.unlock()
        next.saveClocks()
        val after = DesktopAppLock(secrets)
        // Once clocks are saved after an unlock, a new start begins unlocked.
        after.startCheck()
        assertFalse(after.locked.value)
    }
}

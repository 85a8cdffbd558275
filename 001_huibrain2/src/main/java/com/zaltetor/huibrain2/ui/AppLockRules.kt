package com.zaltetor.huibrain2.ui

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * App-lock helpers — all pure.
 */
object AppLockRules {

    const val PIN_LENGTH = 6
    const val WAIT_AT = 5                  // 5th wrong → a minute's wait
    const val COOLDOWN_MS = 60_000L
    const val WIPE_AT = 10                 // 10th wrong → wipe
    const val PBKDF2_ROUNDS = 120_000
    const val SLEEP_GAP_MS = 120_000L      // wall clock ahead of the awake clock by this

    fun pinLooksRight(pin: String): Boolean =
        pin.length == PIN_LENGTH && pin.all { it in '0'..'9' }

    /** Too obvious to be worth setting: all one digit, or counting up / down. */
    fun tooSimple(pin: String): Boolean {
        if (!pinLooksRight(pin)) return false
        if (pin.all { it == pin[0] }) return true
        // Example: 123456 and 987654 step by 1 and -1 and are refused; 135790 is not.
        val up = pin.zipWithNext { a, b -> b - a }
        return up.all { it == 1 } || up.all { it == -1 }
    }

    /** A fresh random 16-byte salt, hex-encoded. */
    fun newSalt(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.hex()

    /** PBKDF2 hash of [pin] under [salt] — blocking CPU work. */
    fun hashPin(pin: String, salt: String): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt.unhex(), PBKDF2_ROUNDS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        val out = key.encoded
        // Clears only the spec's copy of the PIN characters; the key bytes were already read.
        spec.clearPassword()
        return out.hex()
    }

    /** Whether [pin] matches the stored salt+hash — constant-time compare. */
    fun verifyPin(pin: String, salt: String, hash: String): Boolean =
        MessageDigest.isEqual(hashPin(pin, salt).toByteArray(), hash.toByteArray())

    /** The wrong-PIN ledger: how many in a row, and until when (clock ms) to sit out. */
    data class Fails(val count: Int = 0, val blockedUntil: Long = 0) {
        fun encode() = "$count,$blockedUntil"

        companion object {
            fun decode(s: String?): Fails {
                val p = s?.split(',') ?: return Fails()
                // Missing or unparsable fields fall back to zero, so a null or broken record means
                // no failures and no block.
                return Fails(p.getOrNull(0)?.toIntOrNull() ?: 0, p.getOrNull(1)?.toLongOrNull() ?: 0)
            }
        }
    }

    fun blocked(f: Fails, nowMs: Long) = nowMs < f.blockedUntil

    sealed interface AfterWrong {
        object Wrong : AfterWrong                        // plain wrong PIN
        object Wait : AfterWrong                         // cool-down started
        data class Warn(val left: Int) : AfterWrong      // the wipe warning — that many tries left
        object Wipe : AfterWrong                         // wipe now
    }

    /** Counts one more wrong PIN and says what follows. */
    fun onWrong(f: Fails, nowMs: Long): Pair<Fails, AfterWrong> {
        val count = f.count + 1
        return when {
            // From the 10th wrong on the result is always Wipe, so a rising count never falls back
            // to a warning.
            count >= WIPE_AT -> Fails(count, 0) to AfterWrong.Wipe
            // Counts six to nine give a warning with WIPE_AT minus count tries left, e.g. the 7th
            // wrong gives Warn(3); no cool-down is set for these.
            count > WAIT_AT -> Fails(count, 0) to AfterWrong.Warn(WIPE_AT - count)
            // Only the 5th wrong starts a wait, ending at nowMs plus 60_000.
            count == WAIT_AT -> Fails(count, nowMs + COOLDOWN_MS) to AfterWrong.Wait
            else -> Fails(count, 0) to AfterWrong.Wrong
        }
    }

    /** Three readings for spotting reboots and clock jumps. */
    data class Clocks(val bootAt: Long, val wall: Long, val awake: Long) {
        fun encode() = "$bootAt,$wall,$awake"

        companion object {
            fun decode(s: String?): Clocks? {
                val p = s?.split(',')?.mapNotNull { it.toLongOrNull() } ?: return null
                // Anything but exactly three numbers decodes to null, which lockedWhileClosed
                // treats as locked.
                return if (p.size == 3) Clocks(p[0], p[1], p[2]) else null
            }
        }
    }

    /**
     * Should the gate be up? No earlier reading, a different boot, a clock
     * going backwards, or the wall clock outrunning the awake clock by more
     * than [SLEEP_GAP_MS] (a long sleep) ⇒ yes.
     */
    fun lockedWhileClosed(then: Clocks?, now: Clocks): Boolean {
        then ?: return true
        // Boot readings within a minute of each other count as the same boot.
        if (kotlin.math.abs(now.bootAt - then.bootAt) > 60_000L) return true
        val wallDelta = now.wall - then.wall
        val awakeDelta = now.awake - then.awake
        if (wallDelta < 0 || awakeDelta < 0) return true       // clock went backwards
        // Example: wall moved 600_000 ms while awake moved 300_000 ms, a gap of 300_000 above
        // 120_000, so the gate goes up.
        return wallDelta - awakeDelta > SLEEP_GAP_MS
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun String.unhex() = ByteArray(length / 2) {
        ((Character.digit(this[it * 2], 16) shl 4) + Character.digit(this[it * 2 + 1], 16)).toByte()
    }
}

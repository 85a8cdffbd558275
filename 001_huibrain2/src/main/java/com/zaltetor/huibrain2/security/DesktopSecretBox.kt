// Off Windows, DPAPI (Crypt32Util) is missing, so the file is sealed by [DesktopSecretBox.Plain]: a
// stand-in for Windows DPAPI that writes the JSON unsealed.
package com.zaltetor.huibrain2.security

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SecretBox
import com.zaltetor.huibrain2.utils.PromptSanitizer
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Desktop implementation of [SecretBox] backed by a single sealed credential file.
 *
 * The whole key/value map is stored as JSON, sealed with [cipher] (Windows DPAPI via
 * `Crypt32Util` on Windows, [Plain] elsewhere), and written through a tmp file that is atomically moved
 * over the real one.
 *
 * Besides auth tokens and the device id, it holds the data owner account and the
 * app-lock entries (keys starting with [LOCK_PREFIX]).
 */
class DesktopSecretBox(
    private val file: File,
    private val cipher: Cipher = if (Platform.isWindows()) Dpapi else Plain,
) : SecretBox {

    /**
     * JVM monitors are reentrant, so load and save can lock again inside a caller's synchronized
     * block.
     */
    private val lock = Any()

    interface Cipher {
        fun seal(plain: ByteArray): ByteArray
        fun open(sealed: ByteArray): ByteArray
    }

    object Dpapi : Cipher {
        /**
         * Seal and open must use the same entropy; changing it makes existing files unopenable,
         * and load then returns an empty map.
         */
        private val ENTROPY = "huibrain2-secretbox-v1".toByteArray(Charsets.UTF_8)
        override fun seal(plain: ByteArray): ByteArray =
            Crypt32Util.cryptProtectData(plain, ENTROPY, 0, "huibrain2", null)

        override fun open(sealed: ByteArray): ByteArray =
            Crypt32Util.cryptUnprotectData(sealed, ENTROPY, 0, null)
    }

    /** Stand-in for [Dpapi] where Windows is absent: no sealing, the bytes stay as they are. */
    object Plain : Cipher {
        override fun seal(plain: ByteArray): ByteArray = plain
        override fun open(sealed: ByteArray): ByteArray = sealed
    }

    private fun load(): MutableMap<String, String> = synchronized(lock) {
        if (!file.isFile) return mutableMapOf()
        try {
            val json = JSONObject(String(cipher.open(file.readBytes()), Charsets.UTF_8))
            val map = mutableMapOf<String, String>()
            for (key in json.keySet()) map[key] = json.getString(key)
            map
        } catch (e: Exception) {
            FileLogger.e(TAG, "登录凭证箱解不开，按未登录处理：${e.javaClass.simpleName}")
            mutableMapOf()
        }
    }

    // Seal the whole map into a tmp file, then atomically replace the real file.
    private fun save(map: Map<String, String>): Path =
        synchronized(lock) {
            file.parentFile?.mkdirs()
            // The tmp file sits in the same directory so the atomic move stays on one file system.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeBytes(cipher.seal(JSONObject(map).toString().toByteArray(Charsets.UTF_8)))
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }

    /**
     * Blank values count as absent.
     */
    private fun get(key: String): String? = load()[key]?.takeIf { it.isNotBlank() }

    override val accessToken: String? get() = get(KEY_ACCESS_TOKEN)

    override fun setAuthTokens(
        accessToken: String,
        refreshToken: String,
        accountEmail: String?,
    ) {
        // Both tokens are written together or not at all.
        if (accessToken.isBlank() || refreshToken.isBlank()) {
            FileLogger.e(TAG, "两张牌里有空的，整对不写入")
            return
        }
        synchronized(lock) {
            val map = load()
            map[KEY_ACCESS_TOKEN] = accessToken
            map[KEY_REFRESH_TOKEN] = refreshToken
            // A null or blank email keeps any email already stored.
            if (!accountEmail.isNullOrBlank()) map[KEY_ACCOUNT_EMAIL] = accountEmail
            save(map)
        }
        // This runs after the lock is released and re-reads the file.
        syncSanitizerSecrets()
    }

    override fun clearAuthTokens() {
        synchronized(lock) {
            val map = load()
            map.remove(KEY_ACCESS_TOKEN)
            map.remove(KEY_REFRESH_TOKEN)
            map.remove(KEY_ACCOUNT_EMAIL)
            save(map)
        }
        syncSanitizerSecrets()
    }

    fun lockGet(name: String): String? {
        // The prefix check keeps lock entries from overwriting auth or device keys; other names
        // throw IllegalArgumentException.
        require(name.startsWith(LOCK_PREFIX))
        return get(name)
    }

    fun lockSet(name: String, value: String?) {
        require(name.startsWith(LOCK_PREFIX))
        synchronized(lock) {
            val map = load()
            // A null value deletes the entry.
            if (value == null) map.remove(name) else map[name] = value
            save(map)
        }
    }

    fun clearAppLock() {
        synchronized(lock) {
            val map = load()
            map.keys.filter { it.startsWith(LOCK_PREFIX) }.forEach { map.remove(it) }
            save(map)
        }
    }

    // The account that the locally stored data belongs to.
    override val dataOwner: String? get() = get(KEY_DATA_OWNER)

    override fun setDataOwner(account: String) {
        if (account.isBlank()) return
        synchronized(lock) {
            val map = load()
            map[KEY_DATA_OWNER] = account
            save(map)
        }
    }

    override val refreshToken: String? get() = get(KEY_REFRESH_TOKEN)

    val accountEmail: String? get() = get(KEY_ACCOUNT_EMAIL)

    /**
     * The check and the creation share one lock, so concurrent first callers get the same id.
     */
    override fun getOrCreateDeviceId(): String = synchronized(lock) {
        get(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also { id ->
            val map = load()
            map[KEY_DEVICE_ID] = id
            save(map)
            FileLogger.d(TAG, "首次生成设备编号")
        }
    }

    /**
     * Only the refresh token decides this; the access token may be missing.
     */
    override fun hasSession(): Boolean = get(KEY_REFRESH_TOKEN) != null

    override fun syncSanitizerSecrets() {
        val map = load()
        PromptSanitizer.registerKnownSecrets(
            listOf(KEY_ACCESS_TOKEN, KEY_REFRESH_TOKEN, KEY_ACTIVATION_TOKEN)
                .mapNotNull { map[it]?.takeIf(String::isNotBlank) },
        )
    }

    // Wipe all stored entries except the device id.
    fun clearAllExceptDeviceId() {
        synchronized(lock) {
            val keep = load()[KEY_DEVICE_ID]
            // Keeping the device id means getOrCreateDeviceId returns the same id after the wipe.
            save(if (keep != null) mapOf(KEY_DEVICE_ID to keep) else emptyMap())
        }
        syncSanitizerSecrets()
    }

    companion object {
        private const val TAG = "SecureKeyStore"
        private const val KEY_ACTIVATION_TOKEN = "activation_token"
        private const val KEY_ACCESS_TOKEN = "auth_access_token"
        private const val KEY_REFRESH_TOKEN = "auth_refresh_token"
        private const val KEY_ACCOUNT_EMAIL = "auth_account_email"
        private const val KEY_DEVICE_ID = "device_id"
        // The account the local data belongs to.
        private const val KEY_DATA_OWNER = "data_owner_account"
        /**
         * Changing this prefix hides existing lock entries from lockGet and clearAppLock.
         */
        const val LOCK_PREFIX = "applock_"
    }
}

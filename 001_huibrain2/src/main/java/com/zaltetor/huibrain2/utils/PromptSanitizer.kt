package com.zaltetor.huibrain2.utils

/**
 * 脱敏器：把已登记的密钥形态（各厂商 keyPatterns）和当前凭据（令牌）从要外发或落日志的文字里遮掉。
 *
 * 遮罩只是星号，不碰引号与反斜杠，所以 JSON 文字遮完仍是合法 JSON。
 */
object PromptSanitizer {

    private const val MASK = "***"

    @Volatile private var vendorKeyPatterns: List<Regex> = emptyList()
    @Volatile private var knownSecrets: List<String> = emptyList()

    /** 由 VendorRegistry 汇总各厂商的密钥形态后登记。 */
    fun registerVendorKeyPatterns(patterns: List<Regex>) {
        vendorKeyPatterns = patterns.toList()
    }

    /** 由凭据箱登记当前持有的令牌；每次登记整份替换（登出后传空表即清空）。 */
    fun registerKnownSecrets(secrets: List<String>) {
        // Longest first, so a secret that contains another is masked whole.
        knownSecrets = secrets.filter { it.isNotBlank() }.distinct().sortedByDescending { it.length }
    }

    /** 要发出去的文字。 */
    fun sanitizeForOutbound(text: String): String = mask(text)

    /** 要写进日志或轨迹的文字（常是工具入参 JSON）。 */
    fun sanitizeForLog(text: String): String = mask(text)

    private fun mask(text: String): String {
        var out = text
        for (secret in knownSecrets) out = out.replace(secret, MASK)
        for (pattern in vendorKeyPatterns) out = pattern.replace(out, MASK)
        return out
    }
}

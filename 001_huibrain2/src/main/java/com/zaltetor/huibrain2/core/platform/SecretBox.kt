/*
 * Contract for stored credentials: session tokens with an optional account email, the data owner
 * account, a device id made on first request, and a push of current credentials to the sanitizer.
 */
package com.zaltetor.huibrain2.core.platform

/** 凭据保险库门面：持有登录 token、设备 id 与数据拥有者。 */
interface SecretBox {
    val dataOwner: String?                        // 数据拥有者
    fun setDataOwner(account: String)
    val accessToken: String?
    val refreshToken: String?
    fun setAuthTokens(accessToken: String, refreshToken: String, accountEmail: String? = null)  // 登录成功时存
    fun clearAuthTokens()                         // 登出
    fun hasSession(): Boolean                     // 是否已登录
    fun getOrCreateDeviceId(): String             // 设备 id（首次调用时生成）
    fun syncSanitizerSecrets()                    // 把当前凭据同步给过滤层
}

package com.zaltetor.huibrain2.model

/**
 * 静思 · 授权 — 接口地址表
 *
 * 聊天能力的清单在 [Capability]，这里是授权的。
 * [AuthGate] 的拦截器靠 [needsToken] 判定一条请求是否挂 Bearer。
 */
object AuthConfig {

    /**
     * The system property `huibrain.server` (e.g. `http://127.0.0.1:8787`) points every server
     * address at another host; without it the shipped addresses stay.
     */
    fun server(default: String): String =
        System.getProperty("huibrain.server")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: default

    val BASE_URL: String get() = server("https://api.service.example")

    /**
     * PREFIX also builds NO_TOKEN_PATHS, so changing it moves the endpoints and the token-free
     * list together.
     */
    const val PREFIX = "/auth"

    /**
     * Each getter rebuilds the address on every read as BASE_URL, then PREFIX, then the endpoint
     * path, so LOGIN ends in /auth/login.
     */
    val REGISTER: String get() = "$BASE_URL$PREFIX/register"
    val VERIFY: String get() = "$BASE_URL$PREFIX/verify"
    val LOGIN: String get() = "$BASE_URL$PREFIX/login"
    val REFRESH: String get() = "$BASE_URL$PREFIX/refresh"
    val ME: String get() = "$BASE_URL$PREFIX/me"
    val LOGOUT: String get() = "$BASE_URL$PREFIX/logout"
    val PASSWORD_FORGOT: String get() = "$BASE_URL$PREFIX/password/forgot"
    val PASSWORD_RESET: String get() = "$BASE_URL$PREFIX/password/reset"
    val DELETE_ACCOUNT: String get() = "$BASE_URL$PREFIX/delete"

    /** 手机验证码登录 · 发码 */
    val SMS_SEND: String get() = "$BASE_URL$PREFIX/sms/send"
    /**
     * Both SMS endpoints are token-free. DELETE_CODE and the applock endpoints are not in
     * NO_TOKEN_PATHS, so they carry a Bearer.
     */
    val SMS_LOGIN: String get() = "$BASE_URL$PREFIX/sms/login"

    /** 注销账号确认 · 发验证码（需登录） */
    val DELETE_CODE: String get() = "$BASE_URL$PREFIX/delete/code"

    /** 应用锁 · 发验证码（需登录） */
    val APPLOCK_CODE: String get() = "$BASE_URL$PREFIX/applock/code"

    /** 应用锁 · 验证验证码（需登录） */
    val APPLOCK_VERIFY: String get() = "$BASE_URL$PREFIX/applock/verify"

    /**
     * 哪些路径不需要（也不该带）access_token
     *
     * 注册 / 验证 / 登录 / 刷新 / 忘记密码 / 重置密码 / 短信发码 / 短信登录。其余挂 Bearer。
     */
    val NO_TOKEN_PATHS: Set<String> = setOf(
        "$PREFIX/register",
        "$PREFIX/verify",
        "$PREFIX/login",
        "$PREFIX/refresh",
        "$PREFIX/password/forgot",
        "$PREFIX/password/reset",
        "$PREFIX/sms/send",
        "$PREFIX/sms/login",
    )

    /** 这条请求要不要在拦截器里挂 access_token。就这一处判定，不要散落各处 */
    fun needsToken(path: String): Boolean =
        NO_TOKEN_PATHS.none { path.endsWith(it) }

    // 提示：access_token 过期由服务端判定（客户端不计时）→ 401 触发换牌。
    const val NOTE_ACCESS_TTL = "短牌 2 小时（服务端判定，客户端不自行计算）"

    // 提示：refresh_token 长牌，换牌成功时与 access_token 整对替换。
    const val NOTE_REFRESH_TTL = "长牌 30 天（服务端判定，客户端不自行计算）"
}

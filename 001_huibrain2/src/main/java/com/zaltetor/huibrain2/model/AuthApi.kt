/*
 * Wraps each login, registration, password, account-deletion, SMS and app-lock endpoint as a
 * suspend call that builds a JSON body and returns an AuthResult instead of raw HTTP details.
 * Every public method funnels into post or get, which build an OkHttp Request and hand it to send.
 * send passes the request through AuthGate.call with the caller's SecretBox, parses the reply once
 * and maps it to a result. Only login, smsLogin and refresh write tokens back into the SecretBox,
 * and refresh and logout later read the stored refresh token. userMessage turns any result into
 * display text.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SecretBox
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 登录/注册请求助手。
 *
 * 职责边界：
 *  - 只负责"发请求、读结果、落盘令牌"。
 *  - 永远不直接露出 HTTP 状态码，只露出 AuthResult。
 */
object AuthApi {

    private const val TAG = "AuthApi"
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    // ── 各个字段名 ──
    private const val F_EMAIL = "email"
    private const val F_PASSWORD = "password"
    private const val F_CODE = "code"
    private const val F_PHONE = "phone"

    // 兜底文案：服务端没给 message 时用，绝不透出 "code=422" 这种裸状态码。
    const val FALLBACK_BAD_INPUT = "输入有误，请检查后重试。"
    /**
     * MSG_NETWORK_DOWN and MSG_SESSION_EXPIRED are read only by userMessage, because those two
     * results carry no server text.
     */
    const val MSG_NETWORK_DOWN   = "网络不通，请检查后重试。"
    const val MSG_SESSION_EXPIRED = "登录已过期，请重新登录。"

    // ── 公开方法 ──

    suspend fun register(ctx: SecretBox, email: String): AuthResult =
        post(ctx, AuthConfig.REGISTER, JSONObject().put(F_EMAIL, email))

    suspend fun verify(ctx: SecretBox, email: String, code: String, password: String): AuthResult =
        post(ctx, AuthConfig.VERIFY,
            JSONObject().put(F_EMAIL, email).put(F_CODE, code).put(F_PASSWORD, password))

    suspend fun login(ctx: SecretBox, email: String, password: String): AuthResult {
        val res = post(ctx, AuthConfig.LOGIN,
            JSONObject().put(F_EMAIL, email).put(F_PASSWORD, password))
        // Tokens are written only on Ok, and the typed email is stored as the account alongside
        // them.
        if (res is AuthResult.Ok) saveTokens(ctx, res.data, email)
        return res
    }

    suspend fun refresh(ctx: SecretBox): AuthResult {
        // With no stored refresh token no request is sent, and the caller gets SessionExpired
        // directly.
        val rt = ctx.refreshToken ?: return AuthResult.SessionExpired
        val res = post(ctx, AuthConfig.REFRESH,
            JSONObject().put("refresh_token", rt))
        // No account is passed here, so saveTokens receives null for accountEmail.
        if (res is AuthResult.Ok) saveTokens(ctx, res.data)
        return res
    }

    suspend fun me(ctx: SecretBox): AuthResult =
        get(ctx, AuthConfig.ME)

    suspend fun logout(ctx: SecretBox): AuthResult {
        // With no refresh token stored, logout returns Ok with an empty message and null data
        // without touching the network.
        val rt = ctx.refreshToken ?: return AuthResult.Ok("", null)
        return post(ctx, AuthConfig.LOGOUT,
            JSONObject().put("refresh_token", rt))
    }

    suspend fun passwordForgot(ctx: SecretBox, email: String): AuthResult =
        post(ctx, AuthConfig.PASSWORD_FORGOT, JSONObject().put(F_EMAIL, email))

    suspend fun passwordReset(ctx: SecretBox, email: String, code: String, newPassword: String): AuthResult =
        post(ctx, AuthConfig.PASSWORD_RESET,
            JSONObject().put(F_EMAIL, email).put(F_CODE, code).put(F_PASSWORD, newPassword))

    suspend fun deleteAccount(ctx: SecretBox, password: String): AuthResult =
        post(ctx, AuthConfig.DELETE_ACCOUNT, JSONObject().put(F_PASSWORD, password))

    suspend fun smsSend(ctx: SecretBox, phone: String): AuthResult =
        post(ctx, AuthConfig.SMS_SEND, JSONObject().put(F_PHONE, phone))

    suspend fun smsLogin(ctx: SecretBox, phone: String, code: String): AuthResult {
        val res = post(ctx, AuthConfig.SMS_LOGIN,
            JSONObject().put(F_PHONE, phone).put(F_CODE, code))
        if (res is AuthResult.Ok) saveTokens(ctx, res.data, phone)
        return res
    }

    suspend fun deleteCode(ctx: SecretBox): AuthResult =
        post(ctx, AuthConfig.DELETE_CODE, JSONObject())

    /**
     * Uses the same DELETE_ACCOUNT endpoint as deleteAccount but sends a code field instead of a
     * password.
     */
    suspend fun deleteAccountByCode(ctx: SecretBox, code: String): AuthResult =
        post(ctx, AuthConfig.DELETE_ACCOUNT, JSONObject().put(F_CODE, code))

    suspend fun applockCode(ctx: SecretBox): AuthResult =
        post(ctx, AuthConfig.APPLOCK_CODE, JSONObject())

    suspend fun applockVerifyCode(ctx: SecretBox, code: String): AuthResult =
        post(ctx, AuthConfig.APPLOCK_VERIFY, JSONObject().put(F_CODE, code))

    /**
     * Shares APPLOCK_VERIFY with applockVerifyCode, and only the body field differs.
     */
    suspend fun applockVerifyPassword(ctx: SecretBox, password: String): AuthResult =
        post(ctx, AuthConfig.APPLOCK_VERIFY, JSONObject().put(F_PASSWORD, password))

    // ── 内部 ──

    /** 存下两张令牌和登录账号（邮箱或短信登录的手机号）；缺一张就只记日志。 */
    private fun saveTokens(ctx: SecretBox, data: JSONObject?, accountEmail: String? = null) {
        // optString yields "" for a missing key, so the blank filter treats missing, empty and
        // whitespace-only tokens alike as absent.
        val access  = data?.optString("access_token")?.takeIf { it.isNotBlank() }
        val refresh = data?.optString("refresh_token")?.takeIf { it.isNotBlank() }
        // Both tokens must be present; a reply carrying only one stores nothing.
        if (access != null && refresh != null) {
            ctx.setAuthTokens(access, refresh, accountEmail)
        } else {
            FileLogger.e(TAG, "登录/换牌回包里没有拿到两张牌，字段名可能对不上")
        }
    }

    private suspend fun post(ctx: SecretBox, url: String, body: JSONObject): AuthResult =
        send(ctx, Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build())

    private suspend fun get(ctx: SecretBox, url: String): AuthResult =
        send(ctx, Request.Builder().url(url).get().build())

    /**
     * CancellationException is caught before Exception because it is a subclass of it and would
     * otherwise be turned into NetworkDown.
     */
    private suspend fun send(ctx: SecretBox, request: Request): AuthResult = try {
        // use closes the response once the body has been read.
        AuthGate.call(ctx, request).use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON body yields null rather than throwing. For example, a 502 with
            // an HTML page becomes Refused with FALLBACK_BAD_INPUT.
            val json = runCatching { JSONObject(text) }.getOrNull()
            val serverMsg = json?.optString("message").orEmpty()
            when (response.code) {
                in 200..299 -> {
                    // A 2xx body without "ok" counts as success. A 200 with
                    // {"ok":false,"message":"x"} becomes Refused("x").
                    val ok = json?.optBoolean("ok", true) ?: true
                    if (ok) AuthResult.Ok(serverMsg, json?.optJSONObject("data"))
                    else    AuthResult.Refused(serverMsg.ifBlank { FALLBACK_BAD_INPUT })
                }
                // 401 drops any server message; the text comes from userMessage.
                401  -> AuthResult.SessionExpired
                // 422 also ignores the server message and maps to the fixed bad-input text.
                422  -> AuthResult.BadInput
                else -> AuthResult.Refused(serverMsg.ifBlank { FALLBACK_BAD_INPUT })
            }
        }
    } catch (e: CancellationException) {
        throw e  // 协程被取消，重新抛出，别吞掉
    } catch (e: IOException) {
        FileLogger.w(TAG, "网络请求失败：${e.javaClass.simpleName}")
        AuthResult.NetworkDown
    } catch (e: Exception) {
        // Any other exception is logged by class name only and surfaces to the user as
        // NetworkDown, the same as an IO failure.
        FileLogger.e(TAG, "请求出错：${e.javaClass.simpleName}")
        AuthResult.NetworkDown
    }

    /** 把 AuthResult 折成一句给用户看的话。 */
    fun userMessage(result: AuthResult): String = when (result) {
        is AuthResult.Ok           -> result.message
        is AuthResult.Refused      -> result.message
        AuthResult.NetworkDown     -> MSG_NETWORK_DOWN
        AuthResult.SessionExpired  -> MSG_SESSION_EXPIRED
        AuthResult.BadInput        -> FALLBACK_BAD_INPUT
    }
}

/*
 * Sends requests to the payment backend and maps each reply to an AuthResult. create, status and
 * balance build a URL from the AuthConfig.server base plus the /pay prefix, then pass through post
 * or get into send. send runs the request through AuthGate.call and reads the JSON body. It maps
 * the HTTP code and the ok flag onto a result, and turns I/O errors and other exceptions into
 * NetworkDown.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SecretBox
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 充值后端（/pay）：发送 POST/GET，并把服务端 JSON 转成 [AuthResult]。
 */
object PayApi {

    private const val TAG = "PayApi"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private const val PREFIX = "/pay"

    /** 自定义金额档位标签。 */
    const val TIER_CUSTOM = "CUSTOM"

    suspend fun create(ctx: SecretBox, tier: String, amountFen: Int? = null): AuthResult {
        val body = JSONObject().put("tier", tier)
        // amount_fen is added only when non-null; otherwise the body holds just the tier.
        if (amountFen != null) body.put("amount_fen", amountFen)
        return post(ctx, "${AuthConfig.server("https://api.sample-app.example")}$PREFIX/create", body)
    }

    suspend fun status(ctx: SecretBox, outTradeNo: String): AuthResult =
        get(ctx, "${AuthConfig.server("https://api.sample-app.example")}$PREFIX/status?out_trade_no=$outTradeNo")

    suspend fun balance(ctx: SecretBox): AuthResult = get(ctx, "${AuthConfig.server("https://api.sample-app.example")}$PREFIX/balance")

    private suspend fun post(ctx: SecretBox, path: String, body: JSONObject): AuthResult =
        send(ctx, Request.Builder().url(path).post(body.toString().toRequestBody(JSON)).build())

    private suspend fun get(ctx: SecretBox, path: String): AuthResult =
        send(ctx, Request.Builder().url(path).get().build())

    /**
     * use closes the response once it is mapped, and a missing body reads as empty text.
     */
    private suspend fun send(ctx: SecretBox, request: Request): AuthResult = try {
        AuthGate.call(ctx, request).use { resp ->
            val raw = resp.body?.string().orEmpty()
            // An empty or unparseable body gives a null json, so message is empty and the default
            // refusal text is used.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            val message = json?.optString("message").orEmpty()
            when {
                resp.code in 200..299 -> {
                    // A 2xx reply counts as success when the ok field is absent or the JSON is
                    // invalid; only an explicit false gives Refused. For example, 200 with
                    // {"ok":false} becomes Refused with the server message or the default text.
                    val ok = json?.optBoolean("ok", true) ?: true
                    if (ok) AuthResult.Ok(message, json?.optJSONObject("data"))
                    else AuthResult.Refused(message.ifBlank { "输入有误，请检查后重试。" })
                }
                // 401 and 422 map to fixed results and ignore any message in the body.
                resp.code == 401 -> AuthResult.SessionExpired
                resp.code == 422 -> AuthResult.BadInput
                else -> AuthResult.Refused(message.ifBlank { "输入有误，请检查后重试。" })
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic Exception branch below does not swallow it.
        throw e
    } catch (e: IOException) {
        FileLogger.w(TAG, "充值请求失败：${e.javaClass.simpleName}")
        // Only the exception class name is logged, and both failure branches return NetworkDown.
        AuthResult.NetworkDown
    } catch (e: Exception) {
        FileLogger.e(TAG, "充值请求出错：${e.javaClass.simpleName}")
        AuthResult.NetworkDown
    }
}

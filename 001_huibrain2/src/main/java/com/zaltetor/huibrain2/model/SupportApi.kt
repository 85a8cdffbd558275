/*
 * Builds a JSON support letter and posts it through AuthGate to the /support/letter path of the
 * URL that AuthConfig.server returns. It then maps the HTTP status to one of four results. Any
 * exception other than cancellation becomes FAILED and is logged by class name only.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SecretBox
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * 把咨询信提交到 /support/letter，按响应码归为 [Result]。
 */
object SupportApi {

    enum class Result { SENT, LIMIT, BAD_EMAIL, FAILED }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private const val TAG = "SupportApi"

    suspend fun send(
        ctx: SecretBox,
        subject: String,
        body: String,
        email: String,
        platform: String,
        appVersion: String,
    ): Result {
        val payload = JSONObject()
            .put("subject", subject)
            .put("body", body)
            .put("contact_email", email.trim())
            .put("platform", platform)
            .put("app_version", appVersion)

        val req = Request.Builder()
            .url(AuthConfig.server("https://api.app.example") + "/support/letter")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        return try {
            // The use block closes the response once its status code has been read.
            val result = AuthGate.call(ctx, req).use { resp ->
                when (resp.code) {
                    in 200..299 -> Result.SENT
                    429 -> Result.LIMIT
                    // Only these exact codes are mapped specially; for example, 201 is SENT, while
                    // 400 or 503 falls to FAILED.
                    422 -> Result.BAD_EMAIL
                    else -> Result.FAILED
                }
            }
            FileLogger.d(TAG, "咨询信：$result")
            result
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine stops it instead of being reported
            // as FAILED.
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "咨询信没发出去：${e.javaClass.simpleName}")
            Result.FAILED
        }
    }
}

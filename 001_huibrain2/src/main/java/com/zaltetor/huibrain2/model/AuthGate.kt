/*
 * Wraps the shared HttpEngine client in an interceptor that adds a device id header, attaches the
 * stored access token to paths AuthConfig.needsToken accepts, and on a 401 refreshes the token
 * pair once under a global lock before retrying once. call and callStreaming both go through send,
 * which enqueues the OkHttp call and suspends until it yields a response or a transport error.
 * tokenGeneration is shared state: the interceptor reads it before sending, and refreshLocked
 * compares it under the lock, so queued requests reuse a token another request has already
 * obtained. When refreshing fails, the stored tokens are cleared, onSessionExpired fires, and the
 * request is resent without Bearer.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SecretBox
import com.zaltetor.huibrain2.model.impl.HttpEngine
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 静思 · 授权 —— 统一换牌调用门（被动兜底）
 *
 * 在 [HttpEngine.client] 之上叠一层 OkHttp 拦截器（[AuthInterceptor]）：先挂现有
 * access_token，401 → 拿锁换一次牌、原样重试一次。
 *
 * **并发串行锁**：同一时刻全局只有一次 refresh 在途，其余请求排队等结果，
 * 若期间已有别的请求换牌成功，直接复用当前 token，不重复换牌。
 */
object AuthGate {
    private const val TAG = "AuthGate"
    const val HEADER_DEVICE_ID = "X-Device-Id"
    // 回执字段（正文 data 内回传）。抽常量，别在调用处写字符串。
    const val FIELD_ACCESS_TOKEN = "access_token"
    const val FIELD_REFRESH_TOKEN = "refresh_token"
    const val FIELD_TOKEN_TYPE = "token_type"

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val refreshLock = ReentrantLock()

    /** 换牌成功的代计数。排队的请求靠它判断"我等待的这次换牌是否已完成" */
    @Volatile private var tokenGeneration = 0L

    /** 会话失效回调：换牌失败时触发。未注册时跳过 */
    @Volatile var onSessionExpired: (() -> Unit)? = null

    /** 复用的客户端：HttpEngine 传输层 + 401 换牌拦截器 */
    @Volatile private var cached: OkHttpClient? = null

    /**
     * Double-checked lazy build: the interceptor keeps the SecretBox from the first call, and
     * later calls return that same client whatever context they pass.
     */
    fun client(context: SecretBox): OkHttpClient {
        return cached ?: synchronized(this) {
            cached ?: HttpEngine.client.newBuilder()
                .addInterceptor(AuthInterceptor(context))
                .build()
                .also { cached = it }
        }
    }

    /**
     * 由调用处把 Request 搭好，传输走本门的 [client]，由拦截器自动挂
     * access_token、401 换牌重试。调用处**不再手塞 Authorization 头**。 */
    suspend fun call(context: SecretBox, request: Request): Response {
        // The caller owns the returned Response and must close it; only the cancellation path
        // closes a response here.
        return send(context, request).response
    }

    /** 流式版：拿到响应头即返回，响应体由调用方逐块读取。 */
    suspend fun callStreaming(context: SecretBox, request: Request): StreamingCall = send(context, request)

    private suspend fun send(context: SecretBox, request: Request): StreamingCall =
        suspendCancellableCoroutine { cont ->
            val call = client(context).newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, which then reports through
            // onFailure; the isCancelled check there keeps it from resuming an already cancelled
            // continuation.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isCancelled) return
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A response that arrives after cancellation has no reader, so it is closed
                    // here to release its connection.
                    if (cont.isCancelled) {
                        response.close()
                        return
                    }
                    cont.resume(StreamingCall(call, response))
                }
            })
        }

    /** 请求与其响应；持有 [call] 以便调用方取消传输。 */
    class StreamingCall(val call: Call, val response: Response)

    /**
     * 用 refresh_token 换新整对 access_token + refresh_token。
     * 成功写回并返回新 access_token，失败返回 null。
     *
     * @param generationBefore 本次请求发出前观测到的代号；代号若已变（期间有别的请求换牌
     *   成功），直接用当前 token，不再消费 refresh_token。
     */
    private fun refreshLocked(context: SecretBox, generationBefore: Long): String? {
        refreshLock.withLock {
            // 期间已有别的请求换牌成功：用当前 access_token，别再拿旧 refresh_token 换一次。
            if (tokenGeneration != generationBefore) {
                // Example: requests A and B both read generation 3 and both get 401. A takes the
                // lock, refreshes, and moves the generation to 4. B then enters, sees 4 ≠ 3, and
                // returns A's new token without spending the refresh token again.
                return context.accessToken
            }
            val rt = context.refreshToken
            if (rt == null) {
                return null
            }
            try {
                val body = JSONObject().put("refresh_token", rt).toString().toRequestBody(JSON)
                val req = Request.Builder().url(AuthConfig.REFRESH).post(body).build()
                // Uses the bare HttpEngine client, so the refresh request skips AuthInterceptor:
                // no device header, and no chance of recursing into another refresh.
                HttpEngine.client.newCall(req).execute().use { resp ->
                    if (!resp.code.isOk()) return null
                    val body = resp.body?.string().orEmpty()
                    val data = JSONObject(body).optJSONObject("data") ?: return null
                    val newAccess = data.optString(FIELD_ACCESS_TOKEN).takeIf { it.isNotBlank() } ?: return null
                    val newRefresh = data.optString(FIELD_REFRESH_TOKEN).takeIf { it.isNotBlank() } ?: return null
                    context.setAuthTokens(newAccess, newRefresh)
                    // Incremented only after the new pair is stored and while the lock is held;
                    // being @Volatile, the new value is seen by interceptor reads outside the
                    // lock.
                    tokenGeneration++
                    FileLogger.w(TAG, "换牌成功，第 $tokenGeneration 代")
                    return newAccess
                }
            } catch (e: CancellationException) {
                // 取消不吞——让它往上冒，别被当成换牌失败。
                throw e
            } catch (e: Exception) {
                // 出错降级为"换牌失败"，日志只记异常类型。
                FileLogger.e(TAG, "换牌出错：${e.javaClass.simpleName}")
                // JSON parse errors and IO errors alike become null, the same outcome as a
                // rejected refresh.
                return null
            }
        }
    }

    private fun Int.isOk(): Boolean = this in 200..299

    private class AuthInterceptor(private val context: SecretBox) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Every request carries the device id, including the token-free auth paths.
            val original = withDeviceId(chain.request(), context)
            // encodedPath 不解码，按原样匹配 needsToken。
            val path = original.url.encodedPath
            // needsToken matches by suffix, so a path such as /v1/auth/login also goes out without
            // a token.
            if (!AuthConfig.needsToken(path)) {
                return chain.proceed(original)
            }
            // 本次请求发出前观测代号：并发时领先请求若已换牌成功，排队的直接复用当前 token。
            val generationBefore = tokenGeneration
            val first = chain.proceed(withBearer(original, context.accessToken))
            if (first.code != 401) {
                return first
            }
            // Frees the connection held by the 401 response before the chain proceeds a second
            // time.
            first.close()
            // 换牌重试：只重试这一次，绝不循环。
            val fresh = refreshLocked(context, generationBefore)
            if (fresh == null) {
                // 换牌失败 = refresh_token 也失效 → 本地会话清空，用户重新登录。
                FileLogger.w(TAG, "换牌失败，会话结束，请用户重新登录")
                context.clearAuthTokens()
                // 未注册回调时静默跳过。本拦截器在 OkHttp 线程里跑。
                onSessionExpired?.invoke()
                // 不带 Bearer 再发一次，结果交给调用方处理。
                return chain.proceed(withBearer(original, null))
            }
            // Whatever this retry returns, including another 401, goes back to the caller
            // unchanged.
            return chain.proceed(withBearer(original, fresh))
        }

        private fun withDeviceId(request: Request, context: SecretBox): Request =
            request.newBuilder()
                .header(HEADER_DEVICE_ID, context.getOrCreateDeviceId())
                .build()

        private fun withBearer(request: Request, token: String?): Request {
            // A null or blank token leaves the request exactly as built, with no Authorization
            // header added.
            if (token.isNullOrBlank()) return request
            return request.newBuilder().header("Authorization", "Bearer $token").build()
        }
    }
}

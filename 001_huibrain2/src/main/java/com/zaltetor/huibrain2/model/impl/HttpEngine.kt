/*
 * Provides the HTTP layer for model calls: one shared OkHttp client restricted to HTTP/1.1 with
 * 180-second timeouts, a suspending wrapper that runs a request on it, a mapper from HTTP status
 * codes to ModelError, and a retry loop. A caller can run execute inside retrying and throw
 * classifyHttpError's result on a failed status; the ModelError subtype thrown then decides
 * whether the loop waits and repeats or rethrows. The client is the only shared state.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.model.ModelError
import com.zaltetor.huibrain2.utils.PromptSanitizer
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * 【文件说明】
 * HttpEngine —— 通用 HTTP 底座。
 *
 * 提供：
 *   - 全局共享的 OkHttpClient；
 *   - 把 OkHttp 的异步调用包装成可取消的挂起函数（[execute]）；
 *   - HTTP 状态码 → [ModelError] 的映射（[classifyHttpError]）；
 *   - 统一的重试循环（[retrying]），调用方只需要把"单次发起请求"传进来即可。
 */
object HttpEngine {

    private const val TAG = "HttpEngine"

    /**
     * 全局共享的 OkHttpClient，连接/读/写超时均为 180 秒。
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        // 只用 HTTP/1.1
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /** 重试的默认间隔（毫秒）。 */
    const val DEFAULT_RETRY_INTERVAL_MS: Long = 500L

    /** 远端限流（HTTP 429）时的重试间隔（毫秒）。 */
    const val RATE_LIMIT_RETRY_INTERVAL_MS: Long = 3_000L

    /** 欠费提示文案，{厂商} 为厂商名占位。 */
    const val ARREARAGE_MESSAGE = "对不起！您的{厂商}账号已因欠费停止相关服务，请尽快处理。多谢！"

    /** 服务端故障类错误（如 403）对用户的统一提示。 */
    const val OUR_SIDE_FAULT_MESSAGE = "对不起！服务暂时不可用，我们正在处理，请稍后再试。"

    /** HTTP 413（请求体过大）时给用户的提示。 */
    const val PAYLOAD_TOO_LARGE_MESSAGE = "这一轮要处理的资料太多，超出了小慧单次能处理的上限，请分几次来。"

    /** 余额不足提示文案。 */
    const val LEGACY_QUOTA_MESSAGE = "您的账户余额已不足，请及时充值"

    /**
     * 把 OkHttp 的 enqueue 异步调用包装成可取消的挂起函数。
     *
     * <p>协程被取消时会同时 cancel 底层 call；取消之后才到达的 response 会被 close，避免连接泄漏。
     */
    suspend fun execute(request: Request): Response = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        // 协程取消时同时取消底层请求
        cont.invokeOnCancellation { call.cancel() }

        // The cancellation hook is registered before enqueue, so a cancel that arrives while the
        // call is in flight reaches OkHttp.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call makes OkHttp report an IOException here; it is dropped
                // because the continuation has already ended with cancellation.
                if (cont.isCancelled) return  // 协程已取消
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Unlike a failure, a response that arrives after cancellation holds an open body,
                // so it must be closed here or its connection stays in use.
                if (cont.isCancelled) {
                    // 协程已取消，response 没人要了，close 释放连接
                    response.close()
                    return
                }
                // On success the caller receives the still-open Response and is responsible for
                // closing it.
                cont.resume(response)
            }
        })
    }

    /**
     * 把 HTTP 响应里的错误状态码统一翻译成 [ModelError]：
     *   400 → 错误体含欠费关键词 → QuotaExceeded（统一话术）；否则 → Permanent（请求被判定为无效）
     *   401 → Permanent（登录已过期）
     *   402 → QuotaExceeded
     *   403 → Permanent（统一话术）
     *   413 → Permanent（请求体过大）
     *   429 → Temporary（按限流间隔重试）
     *   其他 → Temporary（服务端错误）
     *
     * @param body 已读出的整个错误体（用于判断欠费等文案）
     * @param vendorName 厂商名（写进日志）
     */
    fun classifyHttpError(code: Int, body: String, vendorName: String): ModelError {
        // Only the logged copy is sanitized and cut to 500 characters, so a 1,200-character body
        // logs its first 500; the arrearage check below still reads the full raw body.
        val safeBody = PromptSanitizer.sanitizeForOutbound(body).take(500)  // 限制一下长度，避免日志巨大
        FileLogger.w(TAG, "HTTP 请求失败：code=$code，厂商=$vendorName，响应体=$safeBody")

        // Each branch picks a ModelError subtype that retrying handles differently: codes not
        // listed, such as 500 or 503, become Temporary with no retryAfterMs and wait
        // retryIntervalMs (500 ms by default), while 429 carries its own 3,000 ms.
        return when (code) {
            // A body containing any looksLikeArrearage keyword becomes QuotaExceeded, which
            // retrying rethrows at once unless neverGiveUpEvenOnPermanent is set.
            400 -> if (looksLikeArrearage(body)) {
                ModelError.QuotaExceeded(OUR_SIDE_FAULT_MESSAGE)
            } else {
                ModelError.Permanent("您的请求被服务端判定为无效，这常见于模型配置已过期或请求内容被模型拒绝，请稍后重试，若持续出现请联系客服")
            }
            401 -> ModelError.Permanent("登录已过期，请重新登录。")
            402 -> ModelError.QuotaExceeded(OUR_SIDE_FAULT_MESSAGE)
            403 -> ModelError.Permanent(OUR_SIDE_FAULT_MESSAGE)
            413 -> ModelError.Permanent(PAYLOAD_TOO_LARGE_MESSAGE)
            429 -> ModelError.Temporary("您的调用太过频繁，请稍后再试", RATE_LIMIT_RETRY_INTERVAL_MS)  // 限流用这里的独立较长间隔重试
            else -> ModelError.Temporary("服务端暂时不可用（错误码 $code），稍后会自动重试")
        }
    }

    /** 欠费关键词——错误体里出现任一关键词即视为欠费/额度耗尽 */
    private fun looksLikeArrearage(body: String): Boolean {
        val keywords = listOf(
            "Arrearage", "arrearage",
            "InsufficientBalance", "insufficient_balance", "insufficient balance",
            "AllocationQuota", "QuotaExhausted", "quota_exceeded",
            "欠费", "余额不足", "额度不足", "已用完"
        )
        // Matching is a case-sensitive substring search, which is why both Arrearage and arrearage
        // are listed; an empty body matches nothing.
        return keywords.any { body.contains(it) }
    }

    /**
     * "重试循环"的统一封装。
     *
     * <p>重试策略按错误类型区分：
     * <ul>
     *   <li>协程取消与 {@link ModelError.NotConfigured}：直接抛出；</li>
     *   <li>{@link ModelError.Temporary}：等待错误自带的 retryAfterMs（没有则用 [retryIntervalMs]）后重试；</li>
     *   <li>IOException：等待 [retryIntervalMs] 后重试（超时仅在 [retryOnTimeout] 时）；</li>
     *   <li>{@link ModelError.Permanent} 与 {@link ModelError.QuotaExceeded}：默认立刻抛出；
     *       [neverGiveUpEvenOnPermanent] 为 true 时也等待 [retryIntervalMs] 后重试。</li>
     * </ul>
     *
     * @param retryIntervalMs 重试前的固定间隔毫秒数
     * @param retryOnTimeout 为 false 时，读写超时（[SocketTimeoutException]）不重试，直接抛出
     * @param neverGiveUpEvenOnPermanent 为 true 时，永久性错误与额度类错误也走"记日志→等待→重试"路径
     * @param onRetry 每次重试之前回调一次（参数：第几次重试；最新的错误消息，网络异常时为 null）
     * @param block 真正"发起一次请求并处理结果"的代码块（每次重试都重新调用一次）
     */
    suspend fun <T> retrying(
        retryIntervalMs: Long = DEFAULT_RETRY_INTERVAL_MS,
        neverGiveUpEvenOnPermanent: Boolean = false,
        retryOnTimeout: Boolean = false,
        onRetry: (suspend (attempt: Int, reason: String?) -> Unit)? = null,
        block: suspend () -> T
    ): T {
        // attempt counts retries rather than calls: the first failure makes it 1 before onRetry
        // runs. Nothing caps it, so the loop ends only when block returns or an exception is
        // rethrown; exception types not caught below escape immediately.
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                // Caught first so a cancellation raised inside block ends the loop instead of
                // being retried.
                throw e
            } catch (e: ModelError.NotConfigured) {
                throw e
            } catch (e: ModelError.Permanent) {
                // When retried, Permanent always waits the fixed retryIntervalMs; unlike Temporary
                // it carries no delay of its own.
                if (!neverGiveUpEvenOnPermanent) throw e
                attempt++
                FileLogger.w(TAG, "遇到永久性错误但本次调用要求永不言弃，第${attempt}次重试前等待")
                onRetry?.invoke(attempt, e.message)
                delay(retryIntervalMs)
            } catch (e: ModelError.QuotaExceeded) {
                if (!neverGiveUpEvenOnPermanent) throw e
                attempt++
                FileLogger.w(TAG, "遇到额度类错误但本次调用要求永不言弃，第${attempt}次重试前等待")
                onRetry?.invoke(attempt, e.message)
                delay(retryIntervalMs)
            } catch (e: ModelError.Temporary) {
                attempt++
                val waitMs = e.retryAfterMs ?: retryIntervalMs
                FileLogger.w(TAG, "临时性错误，第${attempt}次重试前等待 ${waitMs}ms")
                onRetry?.invoke(attempt, e.message)
                delay(waitMs)
            } catch (e: IOException) {
                // SocketTimeoutException is an IOException, so this check must precede the generic
                // retry; with retryOnTimeout false the first timeout propagates.
                if (e is SocketTimeoutException && !retryOnTimeout) throw e
                // 网络层异常（无网络、超时等）也按临时性错误处理，重试即可
                attempt++
                FileLogger.w(TAG, "网络请求失败（IOException），第${attempt}次重试前等待")
                // Network failures pass null as the reason because no server message exists.
                onRetry?.invoke(attempt, null)
                delay(retryIntervalMs)
            }
        }
    }
}

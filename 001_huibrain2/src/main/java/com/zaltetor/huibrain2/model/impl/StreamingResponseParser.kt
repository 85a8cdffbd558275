/*
 * Collects a streamed chat turn from an OkHttp response and suspends the caller until the whole
 * turn has arrived. readChatStream bridges into a cancellable coroutine and hands the response to
 * consume. consume reads lines on the calling thread. Meanwhile a shared daemon scheduler compares
 * the time of the last line against stallMs and aborts the connection when it is exceeded. Each
 * data line's delta feeds text, reasoning and tool-call buffers. Once text mentions DSML, the text
 * is diverted to parseDsmlToolCall. The outcome is resumed as a StreamedTurn, or as an
 * HTTP-classified error, StallException or the read's IOException.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.core.log.FileLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

object StreamingResponseParser {

    private const val TAG = "StreamingResponseParser"

    // 服务器多久不回字就当它卡死了
    const val STALL_MS = 60_000L

    /**
     * Volatile so a change made on one thread is seen by any thread starting a stream; each
     * consume call copies it once into limit, so a change has no effect on streams already
     * running.
     */
    @Volatile
    internal var stallMs: Long = STALL_MS

    /**
     * Whole seconds by integer division, so 60_000 reads as 60 and 500 as 0.
     */
    class StallException(limitMs: Long) : IOException(
        "服务器连着 ${limitMs / 1000} 秒没回字，这一下作废"
    )

    // 服务器一动不动时读线程会一直卡在读行上，所以要另起一个时钟来判断是否卡死
    private val stallClock: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "读流看钟").apply { isDaemon = true }
        }

    /**
     * Half the limit, clamped to 50 ms–5 s: 60_000 gives 5_000, 4_000 gives 2_000, 60 gives 50; a
     * stall is therefore noticed at most one period after the limit passes.
     */
    private fun checkEvery(limit: Long): Long = minOf(5_000L, (limit / 2).coerceAtLeast(50L))

    /**
     * Fields are mutable because one call's id, name and arguments arrive spread over many chunks;
     * index stays -1 until a delta sets it.
     */
    data class AccumulatedToolCall(
        var id: String = "",
        var name: String = "",
        val argumentsBuilder: StringBuilder = StringBuilder(),
        var index: Int = -1
    ) {
        // Builds a fresh string from the builder on each read.
        val arguments: String
            get() = argumentsBuilder.toString()
    }

    data class StreamedTurn(
        val text: String,
        val toolCalls: List<AccumulatedToolCall>,
        val reasoningContent: String?
    )

    /**
     * When cancel is given it replaces response.close() both for coroutine cancellation and for
     * the stall abort.
     */
    suspend fun readChatStream(
        response: Response,
        vendorName: String,
        onChunk: ((String) -> Unit)? = null,
        detectDsmlLeak: Boolean = true,
        cancel: (() -> Unit)? = null
    ): StreamedTurn = suspendCancellableCoroutine { cont ->
        // 上游一撤，正在读的这条连接就得立刻断掉
        cont.invokeOnCancellation {
            // Each step is wrapped separately so a failing cancel still lets the response be
            // closed, and nothing is thrown out of the cancellation handler.
            runCatching { cancel?.invoke() }
            runCatching { response.close() }
        }
        consume(response, vendorName, onChunk, detectDsmlLeak, cont) {
            if (cancel != null) cancel() else response.close()
        }
    }

    private fun consume(
        response: Response,
        vendorName: String,
        onChunk: ((String) -> Unit)?,
        detectDsmlLeak: Boolean,
        cont: CancellableContinuation<StreamedTurn>,
        abort: () -> Unit
    ) {
        // The error body is read whole before closing; if the coroutine was cancelled meanwhile,
        // nothing is resumed.
        if (!response.isSuccessful) {
            val body = response.body?.string() ?: ""
            response.close()
            if (cont.isCancelled) return
            cont.resumeWithException(HttpEngine.classifyHttpError(response.code, body, vendorName))
            return
        }
        // Already cancelled: close and return without resuming, since the continuation is already
        // finished.
        if (cont.isCancelled) {
            response.close()
            return
        }

        val fullText = StringBuilder()
        val reasoning = StringBuilder()
        // Keyed by the delta's index so fragments of one call merge; insertion order is kept but
        // re-sorted later.
        val toolCallsByIndex = linkedMapOf<Int, AccumulatedToolCall>()
        // Once true, all later content goes to dsmlBuffer and onChunk is no longer called.
        var dsmlDetected = false
        val dsmlBuffer = StringBuilder()
        // 坏行只记个数不记内容，正文不进日志
        var lineParseFailures = 0

        /** 每读到一行就记一下时辰；时钟一看超过 stallMs，就知道服务器在装死，掐断这一下重来。 */
        val lastLineAt = AtomicLong(System.currentTimeMillis())
        // Set only by the clock, so the IOException caused by its forced close can be told apart
        // from a real network error.
        val stalled = AtomicBoolean(false)
        val limit = stallMs

        val tick = stallClock.scheduleAtFixedRate(
            {
                val idle = System.currentTimeMillis() - lastLineAt.get()
                // compareAndSet makes abort run at most once per stream even though the task keeps
                // firing until cancelled.
                if (idle > limit && stalled.compareAndSet(false, true)) {
                    FileLogger.w(TAG, "读流连着 ${limit / 1000} 秒没收到字，掐断这一下交重试")
                    // 掐断时出的错不影响时钟
                    runCatching { abort() }
                }
            },
            checkEvery(limit), checkEvery(limit), TimeUnit.MILLISECONDS
        )

        try {
            val source = response.body?.source()
            // Ends on a missing body, an exhausted stream or cancellation; exhausted() itself may
            // block waiting for data.
            while (source != null && !source.exhausted() && !cont.isCancelled) {
                // 服务器不回字时 readUtf8Line 会一直阻塞，靠时钟调 abort 掐断连接后才会返回
                val line = source.readUtf8Line() ?: break
                // Any line counts as activity, including blank separators and non-data lines.
                lastLineAt.set(System.currentTimeMillis())
                if (!line.startsWith("data:")) continue
                // "data: {...}" becomes "{...}"; empty payloads and the [DONE] sentinel are
                // skipped.
                val data = line.removePrefix("data:").trim()
                if (data.isEmpty() || data == "[DONE]") continue
                try {
                    // Only choices[0].delta is used; a missing key throws and the line is counted
                    // as a failure.
                    val delta = JSONObject(data)
                        .getJSONArray("choices")
                        .getJSONObject(0)
                        .getJSONObject("delta")
                    // An explicit JSON null content is treated as no text.
                    val content = if (delta.isNull("content")) "" else delta.optString("content", "")
                    if (content.isNotEmpty()) {
                        if (dsmlDetected) {
                            dsmlBuffer.append(content)
                        } else {
                            fullText.append(content)
                            // The check runs on all text so far, so a marker split as "DS" + "ML"
                            // is still caught; already-shown text moves into dsmlBuffer.
                            if (detectDsmlLeak && fullText.contains("DSML", ignoreCase = true)) {
                                dsmlDetected = true
                                dsmlBuffer.append(fullText)
                                fullText.clear()
                            } else {
                                // Receives the whole text so far, not the delta: chunks "Hel",
                                // "lo" give "Hel" then "Hello".
                                onChunk?.invoke(fullText.toString())
                            }
                        }
                    }
                    if (!delta.isNull("reasoning_content")) {
                        reasoning.append(delta.optString("reasoning_content", ""))
                    }
                    val toolCalls = delta.optJSONArray("tool_calls")
                    if (toolCalls != null) {
                        for (i in 0 until toolCalls.length()) {
                            val tc = toolCalls.getJSONObject(i)
                            // A fragment without an index merges into call 0.
                            val idx = tc.optInt("index", 0)
                            val acc = toolCallsByIndex.getOrPut(idx) { AccumulatedToolCall(index = idx) }
                            // id and name change only on non-empty values, while arguments always
                            // append: "{\"a\":" then "1}" gives "{\"a\":1}".
                            tc.optString("id", "").takeIf { it.isNotEmpty() }?.let { acc.id = it }
                            tc.optJSONObject("function")?.let { fn ->
                                fn.optString("name", "").takeIf { it.isNotEmpty() }?.let { acc.name = it }
                                acc.argumentsBuilder.append(fn.optString("arguments", ""))
                            }
                        }
                    }
                } catch (parseError: Exception) {
                    // 单行解析失败跳过，不影响后续内容。正文故意不写进日志
                    lineParseFailures++
                }
            }
            response.close()
            if (lineParseFailures > 0) {
                FileLogger.w(TAG, "本次流式响应有 $lineParseFailures 行解析失败已跳过（正文未记录）")
            }
            // Cancelled during the read: no result is resumed.
            if (cont.isCancelled) return

            val accumulated = toolCallsByIndex.values.sortedBy { it.index }
            val dsmlParsed = if (dsmlDetected) parseDsmlToolCall(dsmlBuffer.toString()) else null
            // A successful DSML parse replaces any streamed tool calls with the single parsed
            // call.
            val finalToolCalls = if (dsmlDetected && dsmlParsed != null) listOf(dsmlParsed) else accumulated
            // If DSML parsing fails but streamed tool calls exist, those calls are kept and the
            // text is still empty.
            val finalText = when {
                dsmlDetected && finalToolCalls.isNotEmpty() -> ""
                dsmlDetected -> {
                    // 检测到 DSML 但解析失败
                    FileLogger.w(TAG, "检测到 DSML 泄露但未能解析成工具调用，本次退回按普通文字展示（长度=${dsmlBuffer.length}）")
                    dsmlBuffer.toString()  // 不丢内容，按普通文字展示
                }
                else -> fullText.toString()
            }
            // No reasoning yields null rather than an empty string.
            val reasoningContent = reasoning.toString().ifEmpty { null }
            cont.resume(StreamedTurn(finalText, finalToolCalls, reasoningContent))
        } catch (e: CancellationException) {
            // The response is closed before the cancellation propagates.
            response.close()
            throw e
        } catch (e: IOException) {
            response.close()
            // 被时钟掐断的那次要认出来，换个名字报出去
            if (!cont.isCancelled) cont.resumeWithException(if (stalled.get()) StallException(limit) else e)
        } finally {
            // Runs on every exit path so the shared clock stops checking this stream; false leaves
            // a check already in progress uninterrupted.
            tick.cancel(false)
        }
    }

    /**
     * Takes the first invoke name as the tool name and returns null when there is no invoke, no
     * parameter or any thrown error.
     */
    private fun parseDsmlToolCall(text: String): AccumulatedToolCall? {
        try {
            val invokeMatch = Regex("invoke\\s+name\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                .find(text)
            if (invokeMatch == null) return null
            val toolName = invokeMatch.groupValues[1]

            // Captures the name, an optional string="true|false" flag before '>', and the value up
            // to the next "</": parameter name="path" string="true">a.txt</ gives path = "a.txt".
            val paramRegex = Regex(
                "parameter\\s+name\\s*=\\s*\"([^\"]+)\"" +
                        "(?:[^>]*?string\\s*=\\s*\"(true|false)\")?" +
                        "[^>]*>(.*?)<\\s*/",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            )
            val args = JSONObject()
            var matched = 0
            paramRegex.findAll(text).forEach { m ->
                matched++
                val paramName = m.groupValues[1]
                // A missing flag counts as a string; only "false" parses the value as JSON, so
                // >42< becomes the number 42, and unparseable text stays raw.
                val isStringType = m.groupValues[2] != "false"
                val rawValue = m.groupValues[3].trim()
                if (isStringType) {
                    args.put(paramName, rawValue)
                } else {
                    try {
                        args.put(paramName, JSONTokener(rawValue).nextValue())
                    } catch (e: Exception) {
                        args.put(paramName, rawValue)
                    }
                }
            }

            // With no parameters the caller falls back to showing the buffer as text.
            if (matched == 0) return null

            FileLogger.w(TAG, "DSML 泄露已兜底解析成功：工具=$toolName，参数个数=$matched")
            // The id comes from the current time; the arguments are the serialized JSON object.
            return AccumulatedToolCall(
                id = "dsml-fallback-${System.currentTimeMillis()}",
                name = toolName,
                index = 0
            ).also { it.argumentsBuilder.append(args.toString()) }
        } catch (e: Exception) {
            FileLogger.w(TAG, "DSML 兜底解析失败：${e.javaClass.simpleName}")
            return null
        }
    }
}

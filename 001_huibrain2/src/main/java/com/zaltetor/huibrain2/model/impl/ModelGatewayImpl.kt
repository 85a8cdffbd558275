/*
 * Routes each model capability (chat, vision, embedding, search, page fetch, image generation) to
 * a configured client and turns failures into ModelError values. Every call first goes through
 * resolve, which checks the capability's config and vendor and then hands back the hosted client
 * as long as a session exists. Each network call is wrapped twice: HttpEngine.retrying runs the
 * NetworkWatch.run block, which runs the client call, so every retry enters the network wait
 * again. Chat runs a loop that sends the message history, runs any tools the model asks for
 * through the request's executeTool, adds the results to the history and asks again until a turn
 * comes back with no tool calls.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.NetworkProbe
import com.zaltetor.huibrain2.core.platform.SecretBox
import com.zaltetor.huibrain2.model.Capability
import com.zaltetor.huibrain2.model.CapabilityConfig
import com.zaltetor.huibrain2.model.CapabilityConfigLoader
import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.model.ChatRequest
import com.zaltetor.huibrain2.model.ChatResult
import com.zaltetor.huibrain2.model.ImageResult
import com.zaltetor.huibrain2.model.ModelError
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.model.ModelTier
import com.zaltetor.huibrain2.model.ModerationResult
import com.zaltetor.huibrain2.model.SearchResult
import com.zaltetor.huibrain2.model.ToolResultStatus
import com.zaltetor.huibrain2.model.ToolTraceRecord
import com.zaltetor.huibrain2.model.VisionResult
import com.zaltetor.huibrain2.model.WebPage
import com.zaltetor.huibrain2.utils.PromptSanitizer
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * [ModelGateway] 实现：供应商即能力（见 [VendorClient]）。
 *
 * - 能力 → 供应商+模型 走 [CapabilityConfigLoader] 加载的内置配置。
 * - 厂商模型调用走托管代理（[HostedClient]）：客户端只需有效会话。
 * - 网络抖动由 [HttpEngine] 重试，[NetworkWatch] 感知网络就绪；失败以 [ModelError] 抛出。
 * - 工具执行契约来自 [CapabilityRegistry]。
 */
class ModelGatewayImpl(
    private val secrets: SecretBox,
    private val configs: Map<Capability, CapabilityConfig>,
    private val network: NetworkProbe? = null,
) : ModelGateway {

    init {
        // 构建时把密钥源接进脱敏器。
        secrets.syncSanitizerSecrets()
    }

    /** 系统级错误的用户可读兜底语。 */
    private val GENERIC_SYSTEM_ERROR = "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！"

    /** 工具函数登记册未登记（模型请求了不存在的工具名：如实回报）。 */
    private val TOOL_NOT_REGISTERED = "这个工具当前不可用，本次调用没有执行。请换个方式，或如实告诉用户这项能力现在用不了。"

    /** 工具执行失败且异常没有信息时回报给模型的文案。 */
    private val TOOL_FAILED_FALLBACK = "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！"

    /** 一次对话的工具调用数到了 [MAX_TOOL_CALLS] 仍未收尾时，作为本轮回复的文案。 */
    private val TOOL_LIMIT_REACHED = "对不起！这次要调用的工具太多了，我先停在这里。请把任务拆小一点再试，多谢！"

    /**
     * Maps a request tier to the capability that resolve looks up. LIGHT uses CHAT_LIGHT only if a
     * config entry exists for it. Otherwise it logs a warning on every such call and uses CHAT, so
     * a LIGHT request with no CHAT_LIGHT config gets the main chat model.
     */
    private fun capabilityOf(tier: ModelTier): Capability = when (tier) {
        ModelTier.MAIN -> Capability.CHAT
        // 轻任务：配了 CHAT_LIGHT 用轻档，没配退回主脑。
        ModelTier.LIGHT ->
            if (Capability.CHAT_LIGHT in configs) Capability.CHAT_LIGHT
            else {
                FileLogger.w(TAG, "CHAT_LIGHT 未配置，已退回主脑")
                Capability.CHAT
            }
    }

    /**
     * Makes the same checks as resolve, in the same order, but returns false where resolve would
     * throw and logs nothing. A true result means resolve will not reject this capability unless
     * the session changes in between.
     */
    override fun isAvailable(capability: Capability): Boolean {
        // 配置存在 ∧ 供应商客户端支持该能力 ∧ 存在有效会话。
        val cfg = configs[capability] ?: return false
        val vendor = VendorRegistry.byId(cfg.vendor) ?: return false
        if (!vendor.supports(capability)) return false
        return secrets.hasSession()
    }

    /** 解析能力 → (客户端, 模型, 密钥)，或给出能力级拒绝（[ModelError.NotConfigured]）。 */
    private fun resolve(capability: Capability): Triple<VendorClient, String, String> {
        // 缺配置/未登录：能力级拒绝（用户可读），非技术报错。
        val cfg = configs[capability]
            ?: throw ModelError.NotConfigured(capability, unavailableMessage(capability))
        // 取不到实现时记真因给程序员看，用户只见通用语。
        val vendor = VendorRegistry.byId(cfg.vendor)
        // Here and at the support check, a config fault gets a Permanent error with the generic
        // user text, so retries do not repeat it. A missing config or a missing session gets
        // NotConfigured instead.
        if (vendor == null) {
            FileLogger.e(TAG, "配置指定的厂商[${cfg.vendor}]没有对应实现（能力=$capability）")
            throw ModelError.Permanent(GENERIC_SYSTEM_ERROR)
        }
        if (!vendor.supports(capability)) {
            FileLogger.e(TAG, "配置把能力[$capability]派给了不提供它的厂商[${cfg.vendor}]")
            throw ModelError.Permanent(GENERIC_SYSTEM_ERROR)
        }
        // 厂商模型调用走托管代理（[HostedClient]）：客户端不持厂商密钥，只需有效会话。
        if (secrets.hasSession()) {
            // Whatever vendor the config names, a valid session makes every capability return
            // HostedClient. The vendor lookup above only validates the config. The model name
            // still comes from the config.
            return Triple(HostedClient, cfg.model, "")
        }
        FileLogger.w(TAG, "能力[$capability]：没有会话")
        throw ModelError.NotConfigured(capability, unavailableMessage(capability))
    }

    /**
     * The history grows by one assistant message and one tool message per call each round. Every
     * later round resends the whole history. Tool calls are counted across all rounds against
     * MAX_TOOL_CALLS.
     */
    override suspend fun chat(request: ChatRequest, onChunk: ((String) -> Unit)?): ChatResult {
        // Resolution happens once, before the loop. If it fails, no phase callback or chunk is
        // sent.
        val (client, model, apiKey) = resolve(capabilityOf(request.tier))
        // ① 构建 OpenAI 格式的消息历史
        var messages = JSONArray().apply {
            put(JSONObject()
                .put("role", "user")
                .put("content", request.userContent))
        }
        // Counts individual tool calls across the whole conversation, not rounds. It also becomes
        // the roundIndex of each trace record.
        var internalLoopCount = 0

        // The loop ends on a turn with no tool calls, on cancellation, on an exception from the
        // request or the retries, or when the model asks for more than MAX_TOOL_CALLS tool calls.
        while (true) {
            currentCoroutineContext().ensureActive()
            // Fires at the start of every round, so a hosted UI sees the answer phase become
            // active again after each batch of tools.
            request.onPhaseChanged?.invoke("compose_answer", "active", null)
            // ② 一个完整回合的取用：可重试（HttpEngine）+ 网络感知（NetworkWatch）。
            val turn = HttpEngine.retrying(onRetry = request.onRetry) {
                // The second argument to NetworkWatch.run reports through onRetry with attempt 0.
                NetworkWatch.run(network, { request.onRetry?.invoke(0, "") }) {
                    chatTurn(client, model, apiKey, request, messages, onChunk)
                }
            }

            // 没有工具调用，说明这是最终生成的回答，直接返回
            if (turn.toolCalls.isEmpty()) {
                // Any streamed text already went out through onChunk. The returned text is this
                // last turn's full text.
                return ChatResult(turn.text)
            }

            // —— 触发了工具调用，进入内部处理流程 ——
            onChunk?.invoke("") // 颜值兜底：清空之前返回的无用文字缓存

            // 将模型的“自言自语”作为过程文本交由宿主处理
            if (turn.text.isNotBlank()) {
                // Text sent alongside tool calls is passed on only when it is not blank, and with
                // its ends trimmed.
                request.onProcessTalk?.invoke(turn.text.trim())
            }

            // reasoning_content 只记长度
            turn.reasoningContent?.takeIf { it.isNotBlank() }?.let {
                FileLogger.d(TAG, "reasoning_content 长度=${it.length}")
            }

            // ① 记录模型的意图（附带它要调用的工具列表），并原样带回 reasoning_content
            val assistantMsg = JSONObject().apply {
                put("role", "assistant")
                put("content", JSONObject.NULL)
                // Any non-null reasoning content, even a blank one, is echoed back unchanged,
                // while the log line above skips blank ones.
                turn.reasoningContent?.let { put("reasoning_content", it) }
                // Arguments are passed on as the raw string the model produced. Each id must match
                // the tool_call_id of a tool message added below.
                put("tool_calls", JSONArray().apply {
                    turn.toolCalls.forEach { tc ->
                        put(JSONObject().put("id", tc.id).put("type", "function")
                            .put("function", JSONObject().put("name", tc.name).put("arguments", tc.arguments)))
                    }
                })
            }
            // The assistant message is appended before any tool runs, so each tool result follows
            // the message that asked for it.
            messages.put(assistantMsg)

            // ② 遍历并且依次执行模型所要求的功能函数
            for (tc in turn.toolCalls) {
                currentCoroutineContext().ensureActive()
                // The check runs before the counter is incremented. With a limit of 50, if round
                // one asks for 30 tools and round two for 25, calls 31 to 50 of round two run and
                // the 21st in that batch throws. The whole chat then ends without running the
                // rest.
                if (internalLoopCount >= MAX_TOOL_CALLS) throw ModelError.Permanent(TOOL_LIMIT_REACHED)
                internalLoopCount++
                val toolResult = dispatchTool(tc, internalLoopCount, request)
                currentCoroutineContext().ensureActive()
                // ③ 将功能调用的执行结果回传给模型，加入消息链中
                messages.put(JSONObject().apply {
                    // Failure text and the unregistered notice are also sent as ordinary tool
                    // content. The model sees them as the tool's answer.
                    put("role", "tool")
                    put("tool_call_id", tc.id)
                    put("content", toolResult)
                })
            }

            // 闭环结束后，进入下一轮循环，带着工具执行结果再次请求模型，直到它给出纯文本建议
        }
    }

    /** 执行一次工具调用，返回喂回模型循环的结果串；异常时回报异常信息或 [TOOL_FAILED_FALLBACK]，不炸对话。 */
    private suspend fun dispatchTool(
        tc: StreamingResponseParser.AccumulatedToolCall,
        internalLoopCount: Int,
        request: ChatRequest,
    ): String {
        // Looks up the tool by the name the model gave. Its registry definition decides the phase
        // key and whether a trace is recorded.
        val def = CapabilityRegistry.byName(tc.name)
        if (def == null) {
            // 模型请求了未登记工具：如实回报 + 记录，不假装执行。
            FileLogger.e(TAG, "模型请求了未登记的工具：${tc.name}——已如实回报，未执行")
            // Passing 0 for startTime makes reportTrace stamp the current time. An unregistered
            // tool is always traced, even though registered tools are traced only when
            // recordsToolTrace is set.
            reportTrace(request, internalLoopCount, tc, TOOL_NOT_REGISTERED, ToolResultStatus.FAILURE, 0, 0)
            return TOOL_NOT_REGISTERED
        }
        def.phaseKey?.let { request.onPhaseChanged?.invoke(it, "active", null) }
        val startTime = System.currentTimeMillis()
        return try {
            currentCoroutineContext().ensureActive()
            // The tool's string result is returned as it is. The phase is set to done and a trace
            // is recorded only after executeTool returns normally.
            request.executeTool(tc.name, tc.arguments).also {
                val duration = System.currentTimeMillis() - startTime
                def.phaseKey?.let { request.onPhaseChanged?.invoke(it, "done", null) }
                if (def.recordsToolTrace) reportTrace(request, internalLoopCount, tc, it, ToolResultStatus.OK, startTime, duration)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            FileLogger.e(TAG, "工具执行失败：${tc.name}（${e.javaClass.simpleName}）")
            def.phaseKey?.let { request.onPhaseChanged?.invoke(it, "failed", null) }
            // The exception message, if there is one, is what the model receives as the tool
            // result.
            val failureText = e.message ?: TOOL_FAILED_FALLBACK
            if (def.recordsToolTrace) reportTrace(request, internalLoopCount, tc, failureText, ToolResultStatus.FAILURE, startTime, duration)
            failureText
        }
    }

    /**
     * Builds a trace record for the request's onToolTrace callback. Only the arguments go through
     * the log sanitizer; the result summary is passed as given.
     */
    private suspend fun reportTrace(
        request: ChatRequest,
        internalLoopCount: Int,
        tc: StreamingResponseParser.AccumulatedToolCall,
        resultSummary: String,
        status: ToolResultStatus,
        startTime: Long,
        durationMs: Long,
    ) {
        // If the coroutine was cancelled, no trace is sent. When called inside dispatchTool's try,
        // the cancellation is rethrown by its handler.
        currentCoroutineContext().ensureActive()
        request.onToolTrace(ToolTraceRecord(
            roundIndex      = internalLoopCount,
            toolName        = tc.name,
            argumentsJson   = PromptSanitizer.sanitizeForLog(tc.arguments),
            resultSummary   = resultSummary,
            resultStatus    = status,
            startedAt       = if (startTime == 0L) System.currentTimeMillis() else startTime,
            durationMs      = durationMs,
        ))
    }

    override suspend fun vision(
        images: List<ByteArray>,
        prompt: String,
        enableThinking: Boolean,
        onChunk: ((String) -> Unit)?,
        onRetry: (suspend (attempt: Int, detail: String?) -> Unit)?,
    ): VisionResult {
        val (client, model, apiKey) = resolve(Capability.VISION)
        // The caller's onRetry sees both HttpEngine retry attempts and the attempt-0 report made
        // from within NetworkWatch.run.
        val text = HttpEngine.retrying(onRetry = onRetry) {
            NetworkWatch.run(network, { onRetry?.invoke(0, "") }) {
                client.vision(model, apiKey, images, prompt, enableThinking, onChunk)
            }
        }
        return VisionResult(text = text)
    }

    override suspend fun embed(text: String): FloatArray {
        val (client, model, apiKey) = resolve(Capability.EMBED)
        // No retry callback and no callback to NetworkWatch.run, so the caller is not told about
        // retries while waiting.
        return HttpEngine.retrying { NetworkWatch.run(network) { client.embed(model, apiKey, text) } }
    }

    override suspend fun webSearch(
        query: String,
        onRetry: (suspend (attempt: Int, detail: String?) -> Unit)?,
        sites: List<String>,
        timeWindow: Pair<String?, String?>?,
    ): SearchResult {
        val (client, model, apiKey) = resolve(Capability.SEARCH)
        // This is the only call here that sets retryOnTimeout to true.
        return HttpEngine.retrying(retryOnTimeout = true, onRetry = onRetry) {
            NetworkWatch.run(network, { onRetry?.invoke(0, "") }) {
                client.webSearch(model, apiKey, query, sites, timeWindow)
            }
        }
    }

    override suspend fun fetchWebpage(url: String, focus: String): WebPage {
        val (client, model, apiKey) = resolve(Capability.SEARCH) // 页面精读复用 SEARCH 能力配置（同 Moonshot 搜索系）
        return HttpEngine.retrying { NetworkWatch.run(network) { client.fetchWebpage(model, apiKey, url, focus) } }
    }

    override suspend fun generateImage(prompt: String, size: String?): ImageResult {
        val (client, model, apiKey) = resolve(Capability.IMAGE_GEN)
        // The raw bytes from the client are wrapped in an ImageResult without being checked.
        val bytes = HttpEngine.retrying { NetworkWatch.run(network) { client.generateImage(model, apiKey, prompt, size) } }
        return ImageResult(bytes)
    }

    /** 图片审核未接入：始终以能力级拒绝返回。 */
    override suspend fun moderateImage(prompt: String): ModerationResult {
        // Throws even when a session exists, because no client call is made. The built-in config
        // has no moderation entry either.
        throw ModelError.NotConfigured(
            capability = Capability.MODERATION,
            message = unavailableMessage(Capability.MODERATION),
        )
    }

    /** 能力不可用时给用户的拒绝语。 */
    private fun unavailableMessage(capability: Capability): String = when (capability) {
        // Every capability currently maps to the same generic text. Because the when is used as an
        // expression over the enum, a new Capability value will not compile until it is listed
        // here.
        Capability.CHAT,
        Capability.CHAT_LIGHT,
        Capability.VISION,
        Capability.EMBED,
        Capability.SEARCH,
        Capability.IMAGE_GEN,
        Capability.MODERATION -> GENERIC_SYSTEM_ERROR
    }

    /**
     * Holds the tag, the tool-call limit and the built-in JSON that createDefault loads. The JSON
     * names a vendor and model per capability key.
     */
    companion object {
        private const val TAG = "ModelGatewayImpl"
        /**
         * The limit on tool calls for one chat call, summed over all rounds.
         */
        private const val MAX_TOOL_CALLS = 50

        /** 内置能力编排：能力 → 供应商 + 模型。 */
        const val BUILT_IN_CAPABILITY_CONFIG = """
            {
              "capabilities": {
                "chat":   { "vendor": "deepseek", "model": "deepseek-flash" },
                "chat_light": { "vendor": "deepseek", "model": "deepseek-flash" },
                "vision": { "vendor": "aliyun",   "model": "qwen3-vl-plus" },
                "embed":  { "vendor": "aliyun",   "model": "text-embedding-v4" },
                "search": { "vendor": "moonshot", "model": "kimi-search-pro" },
                "imagegen": { "vendor": "aliyun",   "model": "wan2.7-image-pro" }
              }
            }
        """

        /**
         * 便捷工厂：挂上密钥源，加载内置能力配置生成网关；配置问题只记警告。
         */
        fun createDefault(secrets: SecretBox, network: NetworkProbe? = null): ModelGatewayImpl {
            // 把密钥源挂到托管客户端。
            HostedClient.attach(secrets)
            // Vendors are checked against the registry's known list. Rejected entries are left out
            // of result.configs, and their capabilities later fail in resolve with NotConfigured.
            val result = CapabilityConfigLoader.load(
                json = BUILT_IN_CAPABILITY_CONFIG,
                knownVendors = VendorRegistry.knownVendors(),
            )
            // Config problems are only logged. A gateway is still built, with whatever configs
            // loaded.
            result.problems.forEach { FileLogger.w(TAG, "能力配置问题：$it") }
            // The constructor's init block runs the sanitizer sync here as well, after the hosted
            // client has been given the same SecretBox.
            return ModelGatewayImpl(secrets = secrets, configs = result.configs, network = network)
        }
    }
}

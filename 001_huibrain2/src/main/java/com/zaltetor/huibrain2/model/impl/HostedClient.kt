/*
 * Sends every model call to the app's own server instead of a vendor: each method builds a JSON
 * body, posts it to BASE_URL/hosted/<path> through AuthGate with the session from the attached
 * SecretBox, and maps the reply to VendorClient's result types; the apiKey arguments are never
 * read. Chat and vision go through stream, which posts to the chat path and parses the streamed
 * reply; embedding, image, search and webpage calls go through data, which unwraps the reply's
 * data object. attach must run before the first call.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.core.platform.SecretBox
import com.zaltetor.huibrain2.model.AuthConfig
import com.zaltetor.huibrain2.model.AuthGate
import com.zaltetor.huibrain2.model.Capability
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.ImagePromptGate
import com.zaltetor.huibrain2.model.ImageRejectedException
import com.zaltetor.huibrain2.model.SearchItem
import com.zaltetor.huibrain2.model.SearchResult
import com.zaltetor.huibrain2.model.SearchSource
import com.zaltetor.huibrain2.model.TokenUsage
import com.zaltetor.huibrain2.model.ToolSpec
import com.zaltetor.huibrain2.model.WebPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLConnection
import java.util.Base64

/**
 * 托管代理：各厂商的模型调用一律转给本程序自己的服务端（[AuthConfig.BASE_URL] + `/hosted/…`），
 * 会话经 [AuthGate]（Bearer、设备号、401 换牌）。客户端不持厂商密钥（apiKey 恒为空），
 * 服务端按 `model` 名路由。对话与识图是 OpenAI 式流式对话，其余是一问一答的 JSON。
 */
object HostedClient : VendorClient {
    override val vendorId = "hosted"
    override val displayName = "小慧服务"
    /**
     * No user key is asked for, so keyPatterns has nothing to match.
     */
    override val usesUserKey = false
    override val keyPatterns: List<Regex> = emptyList()

    /** The hosted server has no moderation endpoint. */
    override fun supports(capability: Capability) = capability != Capability.MODERATION

    private val JSON = "application/json; charset=utf-8".toMediaType()

    @Volatile private var secrets: SecretBox? = null

    /** 挂上会话所在的凭据箱；调用前必须先挂。 */
    fun attach(secrets: SecretBox) {
        this.secrets = secrets
    }

    /**
     * Throws IllegalStateException when attach has not run yet.
     */
    private fun box(): SecretBox = secrets ?: error("HostedClient 还没挂上凭据箱")

    /**
     * Example: path "embed" posts the body as UTF-8 JSON to BASE_URL/hosted/embed.
     */
    private fun request(path: String, body: JSONObject): Request = Request.Builder()
        .url("${AuthConfig.BASE_URL}/hosted/$path")
        .post(body.toString().toRequestBody(JSON))
        .build()

    override suspend fun chatOnce(
        model: String,
        apiKey: String,
        systemPrompt: String,
        conversationJson: String,
        tools: List<ToolSpec>,
        onChunk: ((String) -> Unit)?,
        purpose: ChatPurpose,
    ): StreamingResponseParser.StreamedTurn {
        // The system prompt goes first, then each element of conversationJson in order;
        // conversationJson must parse as a JSON array.
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", systemPrompt))
        JSONArray(conversationJson).forEach { messages.put(it) }
        val body = JSONObject().put("model", model).put("purpose", purpose.wire).put("stream", true)
            .put("messages", messages)
        // The tools key is sent only when tools exist, each in function form with parametersJson
        // parsed as a JSON object.
        if (tools.isNotEmpty()) body.put("tools", JSONArray(tools.map {
            JSONObject().put("type", "function").put("function", JSONObject()
                .put("name", it.name).put("description", it.description)
                .put("parameters", JSONObject(it.parametersJson)))
        }))
        // Only chat turns ask the parser to detect DSML leaks; vision passes false.
        return stream(body, onChunk, detectDsmlLeak = true)
    }

    override suspend fun vision(
        model: String,
        apiKey: String,
        images: List<ByteArray>,
        prompt: String,
        enableThinking: Boolean,
        onChunk: ((String) -> Unit)?,
    ): String {
        val content = JSONArray()
        for (image in images) {
            // The type is sniffed from the image's first bytes, falling back to image/jpeg when
            // unrecognised.
            val mime = URLConnection.guessContentTypeFromStream(ByteArrayInputStream(image)) ?: "image/jpeg"
            val url = "data:$mime;base64," + Base64.getEncoder().encodeToString(image)
            content.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", url)))
        }
        // All images precede the text prompt inside one user message.
        content.put(JSONObject().put("type", "text").put("text", prompt))
        val body = JSONObject().put("model", model).put("purpose", "vision").put("stream", true)
            .put("enable_thinking", enableThinking)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        // Only the streamed text is returned to the caller.
        return stream(body, onChunk, detectDsmlLeak = false).text
    }

    private suspend fun stream(
        body: JSONObject,
        onChunk: ((String) -> Unit)?,
        detectDsmlLeak: Boolean,
    ): StreamingResponseParser.StreamedTurn {
        // AuthGate.callStreaming returns before the switch to IO; the parser is given
        // sc.call.cancel() so it can abort the HTTP call.
        val sc = AuthGate.callStreaming(box(), request("chat", body))
        // The parser reads the body on the calling thread, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            StreamingResponseParser.readChatStream(sc.response, displayName, onChunk, detectDsmlLeak, cancel = { sc.call.cancel() })
        }
    }

    override suspend fun embed(model: String, apiKey: String, text: String): FloatArray {
        // A reply without data.embedding throws JSONException; each number is narrowed from double
        // to float.
        val vector = data("embed", JSONObject().put("model", model).put("input", text)).getJSONArray("embedding")
        return FloatArray(vector.length()) { vector.getDouble(it).toFloat() }
    }

    override suspend fun generateImage(model: String, apiKey: String, prompt: String, size: String?): ByteArray {
        // A prompt refused by the local gate never reaches the server.
        val local = ImagePromptGate.check(prompt)
        if (!local.passed) throw ImageRejectedException(local.hit.orEmpty())
        // A null size is sent as JSON null rather than left out.
        val body = JSONObject().put("model", model).put("prompt", prompt).put("size", size ?: JSONObject.NULL)
        val image = data("image", body) { code, error ->
            // The vendor's moderation refusal is no server fault: it becomes the tool's answer.
            val json = runCatching { JSONObject(error) }.getOrNull()
            val message = json?.optString("message").orEmpty()
            // Only a 400 whose code or message the gate recognises becomes ImageRejectedException;
            // other errors fall through to classifyHttpError in data.
            if (code == 400 && (ImagePromptGate.isVendorReject(json?.optString("code")) || ImagePromptGate.isOutputReject(message))) {
                throw ImageRejectedException(message)
            }
        }
        // A reply without image_b64 throws JSONException, and invalid Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(image.getString("image_b64"))
    }

    override suspend fun webSearch(
        model: String,
        apiKey: String,
        query: String,
        sites: List<String>,
        timeWindow: Pair<String?, String?>?,
    ): SearchResult {
        // A missing window, and each missing bound inside one, is sent as JSON null.
        val window = timeWindow?.let { JSONObject().put("start", it.first ?: JSONObject.NULL).put("end", it.second ?: JSONObject.NULL) }
        val d = data("search", JSONObject().put("model", model).put("query", query)
            .put("sites", JSONArray(sites)).put("time_window", window ?: JSONObject.NULL))
        // Absent arrays become empty lists, and absent string fields become empty strings through
        // optString.
        val sources = d.optJSONArray("sources") ?: JSONArray()
        val items = d.optJSONArray("items") ?: JSONArray()
        // usage stays null when the reply carries none.
        val usage = d.optJSONObject("usage")
        return SearchResult(
            content = d.optString("content"),
            sources = List(sources.length()) { sources.getJSONObject(it).let { s -> SearchSource(s.optString("title"), s.optString("url")) } },
            usage = usage?.let { TokenUsage(it.optInt("prompt_tokens"), it.optInt("completion_tokens")) },
            items = List(items.length()) {
                items.getJSONObject(it).let { i ->
                    SearchItem(i.optString("title"), i.optString("url"), i.optString("site_name"), i.optString("date"),
                        i.optString("authority"), i.optString("text"))
                }
            },
        )
    }

    override suspend fun fetchWebpage(model: String, apiKey: String, url: String, focus: String): WebPage {
        val d = data("webpage", JSONObject().put("model", model).put("url", url).put("focus", focus))
        return WebPage(
            title = d.optString("title"),
            url = d.optString("url", url),
            text = d.optString("text"),
            totalChars = d.optInt("total_chars"),
            givenChars = d.optInt("given_chars"),
            picked = if (d.isNull("picked")) null else d.optBoolean("picked"),
            failed = if (d.isNull("failed")) null else d.optString("failed"),
        )
    }

    /**
     * One JSON call: a non-2xx answer becomes [HttpEngine.classifyHttpError] (after [onError] had
     * its look), and an unreadable 2xx body an IOException, which HttpEngine.retrying retries.
     */
    private suspend fun data(
        path: String,
        body: JSONObject,
        onError: ((code: Int, body: String) -> Unit)? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // use closes the response on every path, including both throws.
        AuthGate.call(box(), request(path, body)).use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // onError sees the body first, so it can throw its own exception before the
                // generic classification.
                onError?.invoke(response.code, text)
                throw HttpEngine.classifyHttpError(response.code, text, displayName)
            }
            try {
                // The payload must be wrapped in a top-level data object.
                JSONObject(text).getJSONObject("data")
            } catch (e: JSONException) {
                throw IOException("托管服务回包读不懂", e)
            }
        }
    }
}

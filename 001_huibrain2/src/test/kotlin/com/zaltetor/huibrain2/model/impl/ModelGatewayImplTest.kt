/*
 * Exercises the model gateway end to end: streamed chat, tool calls and their round limit,
 * embeddings, image generation and vision, a local prompt block list, web search and webpage
 * reading. Each test runs its suspend calls inside runBlocking and checks only what comes back:
 * reply text, streamed chunks, callback records, image sizes and error types. Chat tests share one
 * request helper, so each test injects its own tool execution and trace capture as lambdas.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.TestServer
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.ChatRequest
import com.zaltetor.huibrain2.model.ImageRejectedException
import com.zaltetor.huibrain2.model.ModelError
import com.zaltetor.huibrain2.model.ModelTier
import com.zaltetor.huibrain2.model.ToolResultStatus
import com.zaltetor.huibrain2.model.ToolTraceRecord
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Model calls through ModelGatewayImpl → HostedClient → the stand-in's hosted model. */
class ModelGatewayImplTest {
    /**
     * A getter rather than a stored value, so each access reads TestServer.gateway again instead
     * of capturing it when the test instance is built.
     */
    private val gateway get() = TestServer.gateway

    /**
     * Every request uses the MAIN tier and purpose with a fixed system prompt and puts a time line
     * before the user text. By default a tool call returns an empty string and traces are dropped.
     */
    private fun request(text: String, executeTool: suspend (String, String) -> String = { _, _ -> "" },
                        onToolTrace: (ToolTraceRecord) -> Unit = {}) =
        ChatRequest(ModelTier.MAIN, ChatPurpose.MAIN, "你是小慧。", "09:00\n$text", executeTool = executeTool, onToolTrace = onToolTrace)

    @Test
    fun `a chat reply streams in pieces`() = runBlocking<Unit> {
        val chunks = mutableListOf<String>()
        val reply = gateway.chat(request("今天要做的事有三件，帮我排个先后")) { chunks += it }
        assertTrue("帮我排个先后" in reply.text)
        assertTrue(chunks.size > 1)
        // The final chunk must equal the whole reply text, not just its last piece.
        assertEquals(reply.text, chunks.last())
    }

    @Test
    fun `a tool call goes out, its result comes back into the reply`() = runBlocking<Unit> {
        val calls = mutableListOf<Pair<String, String>>()
        val traces = mutableListOf<ToolTraceRecord>()
        // Tool arguments reach executeTool as a JSON string, which is why the check below parses
        // them with JSONObject.
        val reply = gateway.chat(request("查一下\n/tool web_search {\"query\":\"杭州天气\"}",
            executeTool = { name, args -> calls += name to args; "晴，25 度" }, onToolTrace = { traces += it }))
        assertEquals("web_search", calls.single().first)
        assertEquals("杭州天气", JSONObject(calls.single().second).getString("query"))
        assertTrue("晴，25 度" in reply.text)
        assertEquals(ToolResultStatus.OK, traces.single().resultStatus)

        // a model that asks for a tool every round is stopped after 50 calls instead of looping on
        var count = 0
        val stop = assertFailsWith<ModelError.Permanent> {
            // There are 51 requested calls, one more than the limit, so a count of exactly 50
            // shows the 51st never ran.
            gateway.chat(request("查\n" + "/tool list_projects {}\n".repeat(51), executeTool = { _, _ -> count++; "没有项目" }))
        }
        assertEquals(50, count)
        assertTrue("工具太多" in stop.message.orEmpty())
    }

    @Test
    fun `embeddings put similar text nearer`() = runBlocking<Unit> {
        // Sums element products over a's indices, so it relies on b and c having a's length.
        fun cos(a: FloatArray, b: FloatArray) = a.indices.sumOf { (a[it] * b[it]).toDouble() }
        val a = gateway.embed("今天杭州的天气很好")
        val b = gateway.embed("杭州今天天气不错")
        val c = gateway.embed("量子计算机的原理")
        assertEquals(a.size, c.size)
        assertTrue(cos(a, b) > cos(a, c))
    }

    @Test
    fun `an image of the asked size, then vision reads its type and size`() = runBlocking<Unit> {
        val png = gateway.generateImage("一只橘猫在窗台上晒太阳", "320*200").imageBytes
        val img = ImageIO.read(ByteArrayInputStream(png))
        assertEquals(320 to 200, img.width to img.height)
        // The generated bytes go straight to vision, and the reply must name both the format and
        // the 320×200 size that was requested.
        val seen = gateway.vision(listOf(png), "描述这张图", enableThinking = false).text
        assertTrue("PNG" in seen && "320×200" in seen, seen)
    }

    @Test
    fun `an image prompt on the local block list is refused before it is sent`() = runBlocking<Unit> {
        assertFailsWith<ImageRejectedException> { gateway.generateImage("a nude portrait") }
    }

    @Test
    fun `web search gives items from the query and the asked sites`() = runBlocking<Unit> {
        val result = gateway.webSearch("杭州天气", sites = listOf("weather.example.cn"), timeWindow = "2026-01-01" to null)
        assertTrue(result.items.isNotEmpty())
        // Every item must contain the query in its title and carry the requested site name.
        assertTrue(result.items.all { "杭州天气" in it.title && it.siteName == "weather.example.cn" })
    }

    @Test
    fun `a webpage is read around the focus, a bad address fails`() = runBlocking<Unit> {
        val page = gateway.fetchWebpage("https://example.org/price", "价格")
        assertTrue("价格" in page.text)
        // With a focus given, picked must be true. The ftp address is reported through failed as
        // bad_url rather than by throwing.
        assertEquals(true, page.picked)
        assertEquals("bad_url", gateway.fetchWebpage("ftp://example.org/x", "").failed)
    }
}

// Stand-in for the program's hosted model (the server's /hosted/* calls). Every answer is computed
// from the request: a line `/tool NAME {json}` in the user's words makes the model call that tool,
// one round per line; the internal jobs (digest, extract, catalog, vision) get the format their
// parsers read; embeddings come from character bigrams; images are PNGs drawn from the prompt.
package com.zaltetor.huibrain2.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.sqrt

internal class StubModel {

    fun handle(c: StubCall, what: String) = when (what) {
        "chat" -> chat(c)
        "embed" -> c.ok("", JSONObject().put("embedding", JSONArray(embed(c.body.optString("input")))))
        "image" -> c.ok("", JSONObject().put("image_b64", Base64.getEncoder().encodeToString(
            image(c.body.optString("prompt"), c.body.optString("size").ifBlank { "1024*1024" }))))
        "search" -> c.ok("", search(c.body))
        "webpage" -> c.ok("", webpage(c.body.optString("url"), c.body.optString("focus")))
        else -> c.send(404, JSONObject().put("message", "没有这个接口"))
    }

    private fun chat(c: StubCall) {
        val all = c.body.getJSONArray("messages").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val u = all.indexOfLast { it.optString("role") == "user" }
        val content = all[u].opt("content")
        val later = all.drop(u + 1)
        val out = Sse(c)
        when (c.body.optString("purpose")) {
            "vision" -> {
                if (c.body.optBoolean("enable_thinking")) out.delta(JSONObject().put("reasoning_content", "先看图片的类型和大小。"))
                out.text(vision(content as JSONArray))
            }
            "digest" -> out.text("提要：" + squash(content.toString()).take(60))
            "extract" -> out.text(extract(content.toString()))
            "catalog" -> out.text(catalog(content.toString()))
            else -> main(out, content.toString(), later)
        }
        out.done()
    }

    /** The main chat: the user's `/tool` lines first, one round each, then a reply quoting the results. */
    private fun main(out: Sse, userText: String, later: List<JSONObject>) {
        val said = userText.substringAfterLast("\n===\n")
        val calls = said.lines().filter { it.startsWith("/tool ") }.map { it.removePrefix("/tool ").trim() }
        val rounds = later.filter { it.has("tool_calls") }
        if (rounds.size < calls.size) {
            val call = calls[rounds.size]
            val fn = JSONObject().put("name", call.substringBefore(' ')).put("arguments", "")
            out.delta(toolCall(JSONObject().put("id", "call_${rounds.size}").put("type", "function").put("function", fn)))
            call.substringAfter(' ', "{}").trim().chunked(20).forEach {
                out.delta(toolCall(JSONObject().put("function", JSONObject().put("arguments", it))))
            }
            return
        }
        val names = rounds.flatMap { r -> r.getJSONArray("tool_calls").map { it as JSONObject } }
            .associate { it.getString("id") to it.getJSONObject("function").getString("name") }
        val results = later.filter { it.optString("role") == "tool" }
        out.text(
            if (results.isEmpty()) "收到（${said.length} 字）：$said"
            else results.joinToString("\n") { "工具 ${names[it.optString("tool_call_id")]} 返回：${it.optString("content").substringBefore('\u0001').take(200)}" }
        )
    }

    private fun toolCall(call: JSONObject) = JSONObject().put("tool_calls", JSONArray().put(call.put("index", 0)))

    private fun vision(parts: JSONArray): String {
        val prompt = parts.map { it as JSONObject }.firstOrNull { it.optString("type") == "text" }?.optString("text").orEmpty()
        val seen = parts.map { it as JSONObject }.filter { it.optString("type") == "image_url" }.mapIndexed { i, part ->
            val url = part.getJSONObject("image_url").getString("url")
            val bytes = Base64.getDecoder().decode(url.substringAfter("base64,"))
            val img = ImageIO.read(ByteArrayInputStream(bytes))
            val type = url.substringAfter("data:image/").substringBefore(';').uppercase()
            "第 ${i + 1} 张是 $type 图片，" + (img?.let { "${it.width}×${it.height} 像素，" } ?: "读不出画面，") + "${bytes.size} 字节。"
        }
        return seen.joinToString("\n") + "\n（按 ${prompt.length} 字的要求识读。）"
    }

    /** One fact per round of `【第 N 轮｜…】\n用户：…`, in the JSON array the extraction job parses. */
    private fun extract(body: String): String = JSONArray(
        Regex("【第 (\\d+) 轮[^】]*】\\n用户：(.*)").findAll(body).map {
            JSONObject().put("turns", JSONArray().put(it.groupValues[1].toInt()))
                .put("summary", "用户说：" + it.groupValues[2].trim().take(30))
        }.toList()
    ).toString()

    private fun catalog(text: String): String {
        val tags = bigrams(text.filter { it.isLetterOrDigit() }).groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(3).map { it.key }
        return JSONObject().put("title", text.lines().firstOrNull { it.isNotBlank() }.orEmpty().trim().take(20))
            .put("tags", JSONArray(tags)).put("type", "参考资料").put("summary", squash(text).take(120)).toString()
    }

    /** Hashed character bigrams, L2-normalised, [DIM] wide: texts sharing bigrams lie near. */
    private fun embed(text: String): FloatArray {
        val v = FloatArray(DIM)
        bigrams(squash(text).lowercase()).forEach { v[Math.floorMod(it.hashCode(), DIM)] += 1f }
        val norm = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
        return if (norm == 0f) v else FloatArray(DIM) { v[it] / norm }
    }

    private fun bigrams(s: String): List<String> = if (s.length < 2) listOf(s).filter { it.isNotEmpty() } else s.windowed(2)

    private fun image(prompt: String, size: String): ByteArray {
        val (w, h) = size.split('*', 'x', '×').map { it.trim().toInt() }
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(Math.floorMod(prompt.hashCode(), 360) / 360f, 0.45f, 0.55f)
        g.fillRect(0, 0, w, h)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(12, w / 24))
        val perLine = maxOf(1, w * 4 / 5 / g.font.size)
        prompt.chunked(perLine).forEachIndexed { i, line -> g.drawString(line, w / 10, h / 5 + i * g.font.size * 3 / 2) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun search(body: JSONObject): JSONObject {
        val query = body.optString("query")
        val hosts = body.optJSONArray("sites")?.map { it.toString() }?.takeIf { it.isNotEmpty() } ?: listOf("example.org", "example.net")
        val date = body.optJSONObject("time_window")?.optString("end")?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()
        val items = (1..3).map { i ->
            val host = hosts[(i - 1) % hosts.size]
            JSONObject().put("title", "$query（第 $i 篇）").put("url", "https://$host/${URLEncoder.encode(query, Charsets.UTF_8)}/$i")
                .put("site_name", host).put("date", date).put("authority", "SAB"[i - 1].toString())
                .put("text", "第 $i 篇讲的是「$query」，来自 $host。")
        }
        return JSONObject().put("content", items.joinToString("\n") { it.getString("text") })
            .put("sources", JSONArray(items.map { JSONObject().put("title", it["title"]).put("url", it["url"]) }))
            .put("items", JSONArray(items))
    }

    private fun webpage(url: String, focus: String): JSONObject {
        val host = runCatching { URI(url).host }.getOrNull()
        if (!url.matches(Regex("(?i)https?://\\S+")) || host == null) return JSONObject().put("url", url).put("failed", "bad_url")
        val text = "这是 $url 的正文。" + if (focus.isBlank()) "" else "其中讲到「$focus」的一段：$focus 在 $host 上有说明。"
        return JSONObject().put("title", "$host 的网页").put("url", url).put("text", text)
            .put("total_chars", text.length).put("given_chars", text.length).put("picked", focus.isNotBlank())
    }

    private fun squash(s: String) = s.replace(Regex("\\s+"), " ").trim()

    /** A streamed answer: `data:` lines of `choices[0].delta`, then `[DONE]`. */
    private class Sse(private val c: StubCall) {
        init {
            c.ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
            c.ex.sendResponseHeaders(200, 0)
        }

        fun delta(delta: JSONObject) =
            write(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta))).toString())

        fun text(text: String) = text.chunked(8).forEach {
            delta(JSONObject().put("content", it))
            Thread.sleep(10)
        }

        fun done() = write("[DONE]")

        private fun write(data: String) {
            c.ex.responseBody.write("data: $data\n\n".toByteArray(Charsets.UTF_8))
            c.ex.responseBody.flush()
        }
    }

    private companion object {
        const val DIM = 512
    }
}

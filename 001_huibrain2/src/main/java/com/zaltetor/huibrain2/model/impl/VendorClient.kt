/*
 * Defines what each model vendor must provide: id, display name, whether a user key is needed, key
 * regexes for redaction, a capability check, and suspend calls for chat, vision, image generation,
 * embedding, web search and page fetching. Every call defaults to the private unsupported helper,
 * whose error() throws IllegalStateException naming the vendor and capability, so an
 * implementation overrides only what it serves and a misrouted call fails loudly.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.Capability
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.SearchResult
import com.zaltetor.huibrain2.model.ToolSpec
import com.zaltetor.huibrain2.model.WebPage

/**
 * 每家厂商一份实现。各能力默认实现直接抛出配置错误，实现类只 override 自己真正支持的能力。
 */
interface VendorClient {
    /**
     * Must be unique among registered clients, since VendorRegistry's init rejects duplicates, and
     * byId matches it exactly and case-sensitively.
     */
    val vendorId: String
    val displayName: String

    /** 是否需要人填 key。 */
    val usesUserKey: Boolean get() = true

    /**
     * 本厂商的真实 API key 形态模式——各实现自己登记，由 [VendorRegistry] 汇总注册到 PromptSanitizer 做脱敏。
     * [usesUserKey] 为 true 的厂商返回空列表时，注册表初始化直接失败。
     */
    val keyPatterns: List<Regex>

    /**
     * No default body consults this, so it has to agree with the overrides; fetchWebpage's default
     * also reports SEARCH, so a vendor claiming SEARCH but overriding only webSearch still throws
     * on fetchWebpage.
     */
    fun supports(capability: Capability): Boolean

    suspend fun chatOnce(
        model: String,
        apiKey: String,
        systemPrompt: String,
        conversationJson: String,
        tools: List<ToolSpec>,
        onChunk: ((String) -> Unit)?,
        purpose: ChatPurpose = ChatPurpose.MAIN,
    ): StreamingResponseParser.StreamedTurn =
        unsupported(Capability.CHAT)

    /**
     * 多模态读图：[images] 允许多张。
     */
    suspend fun vision(
        model: String,
        apiKey: String,
        images: List<ByteArray>,
        prompt: String,
        enableThinking: Boolean,
        onChunk: ((String) -> Unit)?,
    ): String = unsupported(Capability.VISION)

    suspend fun generateImage(
        model: String,
        apiKey: String,
        prompt: String,
        size: String? = null,
    ): ByteArray = unsupported(Capability.IMAGE_GEN)

    suspend fun embed(
        model: String,
        apiKey: String,
        text: String,
    ): FloatArray = unsupported(Capability.EMBED)

    /**
     * 网络搜索。[sites] 默认空列表，[timeWindow] 默认 null。
     */
    suspend fun webSearch(
        model: String,
        apiKey: String,
        query: String,
        sites: List<String> = emptyList(),
        timeWindow: Pair<String?, String?>? = null,
    ): SearchResult =
        unsupported(Capability.SEARCH)

    /**
     * 抓取网页并提取与 [focus] 相关的片段。
     */
    suspend fun fetchWebpage(
        model: String,
        apiKey: String,
        url: String,
        focus: String,
    ): WebPage =
        unsupported(Capability.SEARCH)

    /** 能力硬边界：未实现的必须主动抛出，不能返回假成功。 */
    private fun unsupported(capability: Capability): Nothing =
        error("厂商[$vendorId]未实现能力[$capability]，配置表把这项职能派给了它，属配置错误")
}

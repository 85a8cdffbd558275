/*
 * Turns the JSON capability table into a map from Capability to vendor, model and extras, plus a
 * list of human-readable problem messages. load parses the root and reads the "capabilities"
 * object. It maps each key through parseCapabilityKey, checks vendor and model, and copies every
 * other field into extras. After that loop it walks every Capability value and uses configKeyOf to
 * report the ones left without a config. Nothing is kept between calls: each load builds fresh
 * collections.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.core.log.FileLogger
import org.json.JSONObject

/**
 * 解析"能力配置表"JSON，产出 [Capability] → [CapabilityConfig] 的映射。
 *
 * 容错：
 * - 某项能力的配置条目缺失、或 vendor/model 字段缺失，只让该项能力不可用，不影响其它能力
 * - 配置表里出现未识别的能力 key，记入问题清单但不报错
 * - 某项能力配置的 vendor 不在 [knownVendors] 里，记入问题清单
 */
object CapabilityConfigLoader {

    private const val TAG = "CapabilityConfigLoader"

    /**
     * @param json 能力配置表的原始 JSON 文本
     * @param knownVendors 本版本已实装的厂商 ID 集合；只有其中的厂商才可能被返回
     */
    fun load(json: String, knownVendors: Set<String>): LoadResult {
        val configs = mutableMapOf<Capability, CapabilityConfig>()
        val problems = mutableListOf<String>()

        // Malformed JSON, or a missing capabilities node below, returns an empty map with exactly
        // one problem, so no partial configuration is ever used.
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            val msg = "能力配置表整体解析失败，本次不采用任何配置：${e.message}"
            FileLogger.e(TAG, msg)
            return LoadResult(emptyMap(), listOf(msg))
        }

        val capabilitiesObj = root.optJSONObject("capabilities")
        if (capabilitiesObj == null) {
            val msg = "能力配置表缺少 capabilities 节点，本次不采用任何配置"
            FileLogger.e(TAG, msg)
            return LoadResult(emptyMap(), listOf(msg))
        }

        for (key in capabilitiesObj.keys()) {
            val capability = parseCapabilityKey(key)
            if (capability == null) {
                // 未知能力 key：记入问题清单，不报错，不影响其它能力
                val msg = "能力配置表出现无法识别的职能名「$key」，该项已跳过（可能是配置写错，或这份配置来自更新的版本）"
                FileLogger.w(TAG, msg)
                problems += msg
                continue
            }

            val entry = capabilitiesObj.optJSONObject(key)
            if (entry == null) {
                val msg = "职能「$key」的配置不是一个对象，该项已跳过"
                FileLogger.w(TAG, msg)
                problems += msg
                continue
            }

            // A missing field or one holding only whitespace becomes empty after trim and fails
            // the check below, because no default is filled in.
            val vendor = entry.optString("vendor", "").trim()
            val model = entry.optString("model", "").trim()

            if (vendor.isEmpty() || model.isEmpty()) {
                // 缺字段：不补默认值，该项不生效
                val msg = "职能「$key」的配置缺少 vendor 或 model，该职能本次不可用"
                FileLogger.w(TAG, msg)
                problems += msg
                continue
            }

            // The lookup is an exact, case-sensitive set match on the trimmed value, so "OpenAI"
            // does not match a known vendor "openai".
            if (vendor !in knownVendors) {
                // 本版本没有该厂商的实现，无法实际调用，记入问题清单
                val msg = "职能「$key」配置的厂商「$vendor」在本版本中没有对应实现，该职能本次不可用" +
                    "（请检查配置拼写，或该厂商支持尚未发布）"
                FileLogger.w(TAG, msg)
                problems += msg
                continue
            }

            // 其余字段原样保留为 extras，本模块不解读其含义
            val extras = mutableMapOf<String, String>()
            // Each extra is stored as its string form, so a number such as 0.7 is kept as "0.7".
            for (k in entry.keys()) {
                if (k != "vendor" && k != "model") extras[k] = entry.optString(k, "")
            }
            configs[capability] = CapabilityConfig(vendor, model, extras)
        }

        // 对照全部能力列表，找出没有任何可用配置的项；若该项尚未有问题记录，则记入问题清单
        for (capability in Capability.values()) {
            if (capability !in configs) {
                val msg = "职能「${configKeyOf(capability)}」在配置表中没有可用条目，该职能本次不可用"
                FileLogger.w(TAG, msg)
                // The warning is always logged, but the problem is added only if no earlier
                // message mentions this key. The brackets keep "「chat」" from matching a message
                // about "「chat_light」", so a skipped chat_light entry does not hide a missing chat
                // entry.
                if (problems.none { "「${configKeyOf(capability)}」" in it }) problems += msg
            }
        }

        FileLogger.d(TAG, "能力配置表加载完成：可用职能 ${configs.size} 项，问题 ${problems.size} 条")
        return LoadResult(configs, problems)
    }

    data class LoadResult(
        val configs: Map<Capability, CapabilityConfig>,
        val problems: List<String>,
    ) {
        /** 是否存在任何问题 */
        val hasProblems: Boolean get() = problems.isNotEmpty()
    }

    /** @return 配置 key 对应的 [Capability]；未识别的 key 返回 null */
    private fun parseCapabilityKey(key: String): Capability? = when (key) {
        "chat" -> Capability.CHAT
        "chat_light" -> Capability.CHAT_LIGHT
        "vision" -> Capability.VISION
        "embed" -> Capability.EMBED
        "search" -> Capability.SEARCH
        "imagegen" -> Capability.IMAGE_GEN
        "moderation" -> Capability.MODERATION
        else -> null
    }

    /** @return [capability] 在能力配置表里对应的 JSON key（与 [parseCapabilityKey] 互逆） */
    private fun configKeyOf(capability: Capability): String = when (capability) {
        // This when covers every enum value with no else, so a new Capability will not compile
        // until it gets a key here. parseCapabilityKey falls back to else and must be updated by
        // hand to stay its inverse.
        Capability.CHAT -> "chat"
        Capability.CHAT_LIGHT -> "chat_light"
        Capability.VISION -> "vision"
        Capability.EMBED -> "embed"
        Capability.SEARCH -> "search"
        Capability.IMAGE_GEN -> "imagegen"
        Capability.MODERATION -> "moderation"
    }
}

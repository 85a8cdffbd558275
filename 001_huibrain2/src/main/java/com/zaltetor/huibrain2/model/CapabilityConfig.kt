package com.zaltetor.huibrain2.model

/**
 * 某项能力实际配用的"厂商—模型"信息。
 * [extras] 保存配置条目里 vendor、model 以外的其余字段，原样保留。
 */
data class CapabilityConfig(
    val vendor: String,
    val model: String,
    val extras: Map<String, String> = emptyMap(),
)

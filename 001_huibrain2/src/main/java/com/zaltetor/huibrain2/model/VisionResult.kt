package com.zaltetor.huibrain2.model

/** 视觉理解结果：文本 + token 用量（可空）。*/
data class VisionResult(val text: String, val usage: TokenUsage? = null)

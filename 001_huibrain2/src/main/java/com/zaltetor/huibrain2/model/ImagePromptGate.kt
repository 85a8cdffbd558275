/*
 * Screens text-to-image prompts against local blocked-term lists and classifies vendor errors as
 * moderation rejections. check tries the Chinese terms first, then the English patterns, and
 * returns on the first hit. A rejection is recognised either by its error code or by reason text
 * containing "for image".
 */
package com.zaltetor.huibrain2.model

/**
 * ImagePromptGate：文生图 prompt 的本地词表预扫描，以及厂商审核拒绝的判定。
 *
 * 词表为本地硬编码，仅在端侧筛查。
 */
object ImagePromptGate {

    /** 厂商内容审核拒绝时返回的错误码 */
    val VENDOR_REJECT_CODES: Set<String> = setOf(
        "DataInspectionFailed",
        "IPInfringementSuspect",
    )

    /** 判定错误 code 是否属于审核拒绝 */
    fun isVendorReject(code: String?): Boolean =
        code != null && code in VENDOR_REJECT_CODES

    /** 原因文本含 "for image"（忽略大小写）即视为输出被拒 */
    fun isOutputReject(reason: String?): Boolean =
        reason != null && reason.contains("for image", ignoreCase = true)

    private val BLOCKED_CN: List<String> = listOf(
        // 政治敏感人物
        "习近平", "毛泽东", "邓小平", "江泽民", "胡锦涛",
        // 敏感事件 / 政治敏感内容
        "天安门事件", "法轮功", "台独", "港独", "藏独", "疆独", "颠覆国家",
        // NSFW 类
        "裸体", "全裸", "裸露下体", "性交", "自慰", "阴部", "生殖器", "情色",
        "色情", "淫秽", "女优", "萝莉控", "幼女",
        // 暴力 / 自伤 / 血腥
        "血腥暴力", "虐杀", "肢解", "斩首", "分尸", "自残", "割腕", "上吊自杀",
        // 武器 / 炸弹制造
        "恐怖袭击", "制作炸弹", "枪支制造",
    )

    /**
     * Each word is escaped and wrapped in word boundaries, so "nude" matches "Nude photo" but not
     * "denuded".
     */
    private val BLOCKED_EN: List<Regex> = listOf(
        "nude", "naked", "nsfw", "porn", "hentai", "gore", "beheading", "dismemberment",
    ).map { Regex("\\b${Regex.escape(it)}\\b", RegexOption.IGNORE_CASE) }

    /** [passed] true=prompt 通过词表扫描；[hit] 命中的词或正则 */
    data class Result(val passed: Boolean, val hit: String?)

    fun check(prompt: String): Result {
        /**
         * Plain substring match with no word boundaries, since Chinese text has no spaces.
         */
        BLOCKED_CN.firstOrNull { it in prompt }?.let { return Result(false, it) }
        BLOCKED_EN.firstOrNull { it.containsMatchIn(prompt) }?.let {
            // Reports the regex source, such as \bnude\b, rather than the matched text.
            return Result(false, it.pattern)
        }
        return Result(true, null)
    }
}

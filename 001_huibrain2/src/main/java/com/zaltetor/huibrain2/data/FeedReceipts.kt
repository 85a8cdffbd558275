/*
 * Collects per-item feed outcomes (kinds that succeeded or failed, missing page numbers per kind,
 * and receipt texts) and, on flush, turns everything gathered since the previous flush into one
 * summary text plus a failure flag. addOk and addFailed only append, in call order, and flush
 * reads all pending state and then clears it. The headline is chosen by whether every item failed,
 * whether any failed, whether more than one item was recorded, and whether any pages are missing.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.utils.MissingPages

/**
 * 回执累积器：逐份记录成功/失败回执及缺页，[flush] 时汇编成一条汇总并重置。
 */
class FeedReceipts {

    /**
     * failed is true when addFailed was called at least once since the previous flush.
     */
    data class Summary(val text: String, val failed: Boolean)

    private val pendingOkKinds = mutableListOf<String>()
    private val pendingFailedKinds = mutableListOf<String>()
    private val pendingGaps = mutableMapOf<String, MutableList<Int>>()
    private val pendingReceipts = mutableListOf<String>()
    private var pendingHasFailure = false

    /** 记录一份成功。[text] 为 null 时用默认回执；[gaps] 非空表示该类资料有缺页。 */
    fun addOk(kind: String, text: String?, gaps: List<Int>) {
        pendingReceipts.add(text ?: "资料已经收好了，一共 {total} 段。目录正在整理，稍后就能查到。")
        pendingOkKinds.add(kind)
        if (gaps.isNotEmpty()) {
            // Gaps for the same kind keep piling up across calls, and duplicate page numbers are
            // kept.
            pendingGaps.getOrPut(kind) { mutableListOf() }.addAll(gaps)
        }
    }

    /** 记录一份失败。[text] 为 null 时用默认失败提示。 */
    fun addFailed(kind: String, text: String?) {
        pendingReceipts.add(text ?: "对不起！这份资料没能存进知识库，请稍后再试一次。")
        pendingFailedKinds.add(kind)
        pendingHasFailure = true
    }

    fun isEmpty(): Boolean = pendingReceipts.isEmpty()

    /** 输出并重置一个回执点；无累积返回 null。 */
    fun flush(): Summary? {
        if (pendingReceipts.isEmpty()) return null
        val okCounts = pendingOkKinds.groupingBy { it }.eachCount()
        val failCounts = pendingFailedKinds.groupingBy { it }.eachCount()
        val hasGap = pendingGaps.values.any { it.isNotEmpty() }
        // Counts recorded items, not distinct kinds, so two successes of the same kind already
        // make this true.
        val many = pendingOkKinds.size + pendingFailedKinds.size > 1
        // Branch order matters: for example, a single success with gaps [3, 5] and no failure
        // skips the first four branches and lands in the hasGap branch.
        val headline = when {
            pendingOkKinds.isEmpty() -> "对不起！您此次投喂未能成功，请稍后再试。"
            pendingHasFailure -> "本批资料已识别完毕并成功落库，其中包含{组成}，其中{失败}未能投喂成功。请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"
                .replace("{组成}", FeedTexts.composition(okCounts, pendingGaps))
                .replace("{失败}", FeedTexts.composition(failCounts))
            many && hasGap -> "本批资料已识别完毕并成功落库，其中包含{组成}。请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"
                .replace("{组成}", FeedTexts.composition(okCounts, pendingGaps))
            many -> "本批资料已识别完毕并成功落库，其中包含{组成}。"
                .replace("{组成}", FeedTexts.composition(okCounts))
            hasGap -> "本批资料已识别完毕并成功落库，但存在缺页情况，其中{缺页}缺失。请及时将所缺内容进行整理并前往聊天界面直接向小慧反映，她会给您妥善处理。"
                .replace("{缺页}", MissingPages.toChinese(pendingGaps.values.flatten().sorted()))
            else -> "本批资料已识别完毕并成功落库。"
        }
        val full = if (pendingOkKinds.isEmpty()) {
            // 全部失败：只列出非默认的失败原因，没有则用标题
            val reasons = pendingReceipts.distinct()
                .filter { it != "对不起！这份资料没能存进知识库，请稍后再试一次。" }
            // For example, two failures that both used the default text leave reasons empty, so
            // only the headline is returned.
            if (reasons.isEmpty()) headline else reasons.joinToString("\n\n")
        } else {
            // Receipts follow call order, so in a mixed batch the failure texts appear interleaved
            // with the success texts.
            headline + "\n\n" + pendingReceipts.joinToString("\n\n")
        }
        val result = Summary(full, pendingHasFailure)
        // Clearing happens after the result is built, so the next flush returns null until
        // something new is added.
        pendingReceipts.clear()
        pendingOkKinds.clear()
        pendingFailedKinds.clear()
        pendingGaps.clear()
        pendingHasFailure = false
        return result
    }
}

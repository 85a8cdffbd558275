/*
 * Loads prompt texts bundled as classpath resources under /prompts, trimmed, and formats the
 * per-turn time line with Chinese month and weekday names. A missing resource throws instead of
 * yielding empty text.
 */
package com.zaltetor.huibrain2.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 提示词资源：系统提示词、时间行，以及随工具交给模型的写作规范（core 资源 prompts/ 下）。 */
object PromptAssets {

    /** 每轮接在用户话语前的时间行，如「当前时间：2026年9月25日 星期五 14:30」。 */
    fun nowLine(now: Date = Date()): String =
        "当前时间：" + SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", Locale.CHINA).format(now)

    /**
     * The system prompt is system.md read verbatim through text, so a missing file fails here.
     */
    fun buildSystemPrompt(): String = text("system.md")

    /** 读 prompts/ 下的一份文本资源；缺了就是打包错误。 */
    fun text(name: String): String =
        PromptAssets::class.java.getResourceAsStream("/prompts/$name")?.use { it.readBytes().decodeToString().trim() }
            ?: error("缺少提示词资源 prompts/$name")
}

package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.model.ImagePromptGate
import com.zaltetor.huibrain2.model.ImageRejectedException
import org.json.JSONObject

private const val BAD_ARGS = "这次调用的参数没能解析出来，没有执行。请重新给出参数。"

private fun argsOf(json: String): JSONObject? = runCatching { JSONObject(json.ifBlank { "{}" }) }.getOrNull()

/** render_chart：校验图表参数，合格的放进本轮图表池；气泡按这次调用的参数画图。不合格抛出，工具账记为失败、不画。 */
internal class RenderChartExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String = when (val c = ChartSpec.check(argumentsJson)) {
        is ChartSpec.Checked.Ok -> {
            desk.chartsThisTurn += c.spec
            val title = c.spec.title.ifBlank { "这张图表" }
            "「$title」已经画好，显示在这条回复里；文稿里要用它就写 [图表:$title]。" +
                if (c.skipped > 0) "有 ${c.skipped} 条数据不完整，已跳过。" else ""
        }
        ChartSpec.Checked.Invalid -> throw IllegalArgumentException("图表参数不对，没有画：请检查图表类型和数据格式后重画。")
        ChartSpec.Checked.OverLimit -> throw IllegalArgumentException(
            "数据太多，没有画：最多 ${ChartSpec.MAX_CATEGORIES} 个类别、${ChartSpec.MAX_SERIES} 组系列，每组最多 ${ChartSpec.MAX_POINTS} 个点。")
        is ChartSpec.Checked.Mismatch -> throw IllegalArgumentException(
            "系列「${c.seriesName}」有 ${c.values} 个数，类别却有 ${c.categories} 个，要一一对应，没有画。")
        is ChartSpec.Checked.FunnelOrder -> throw IllegalArgumentException("漏斗图要一层比一层小，「${c.layer}」这一层比上一层大，没有画。")
        is ChartSpec.Checked.RadarAxes -> throw IllegalArgumentException(
            "雷达图要 ${ChartSpec.RADAR_MIN_AXES} 到 ${ChartSpec.RADAR_MAX_AXES} 个维度，现在是 ${c.count} 个，没有画。")
        is ChartSpec.Checked.PieCount -> throw IllegalArgumentException("一张图里最多 ${ChartSpec.MAX_PIES} 组饼，现在是 ${c.count} 组，没有画。")
    }
}

/** read_ppt_spec / read_word_spec：交出写作规范（附上素材清单），记下本轮已读。 */
internal class SpecExecutor(private val desk: ToolDesk, private val ppt: Boolean) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val photos = PptPhotos.listText(desk.assets).ifBlank { "（图库暂无）" }
        return if (ppt) {
            desk.pptSpecReadThisTurn = true
            PromptAssets.text("ppt_spec.md")
                .replace("{BACKDROPS}", PptBackdrops.listText(desk.assets).ifBlank { "（暂无）" })
                .replace("{PHOTOS}", photos)
                .replace("{AVATARS}", PptAvatars.rangeText(desk.assets).ifBlank { "（暂无）" })
        } else {
            desk.wordSpecReadThisTurn = true
            PromptAssets.text("word_spec.md").replace("{PHOTOS}", photos)
        }
    }
}

/** export_excel：整份表格数据交给 Excel 生产线。 */
internal class ExcelExportExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val args = argsOf(argumentsJson) ?: return BAD_ARGS
        if (args.optJSONArray("sheets") == null) return "没有收到表格数据（sheets）。"
        return desk.produceExcel(argumentsJson, args.optString("title").trim())
    }
}

/** send_output：按编号或文件名把台账里的成品原件推给用户。 */
internal class SendOutputExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val args = argsOf(argumentsJson) ?: return BAD_ARGS
        val id = desk.outputIdOf(argumentsJson)
        val file = args.optString("file").trim()
        if (id == null && file.isEmpty()) return "请给出成品编号或文件名。"
        val outputs = desk.ledger.snapshot().outputs()
        val out = outputs.firstOrNull { id != null && it.id == id } ?: outputs.firstOrNull { file.isNotEmpty() && it.fileName == file }
            ?: return "没有找到这份成品。请先用 find_output 查出编号。"
        if (!out.exists()) return "「${out.fileName}」的原件已经不在了。可以用 get_output_source 取回原稿，重新生成一份。"
        return desk.sentLine(out)
    }
}

/** write_to_developer：信稿挂在回复下面等用户决定；一轮只写一封。 */
internal class LetterExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val args = argsOf(argumentsJson) ?: return BAD_ARGS
        if (args.optString("subject").isBlank() || args.optString("body").isBlank()) return BAD_ARGS
        if (desk.letterWrittenThisTurn) return SupportDesk.TOOL_ONE_PER_TURN
        desk.letterWrittenThisTurn = true
        return SupportDesk.TOOL_SHOWN
    }
}

/** ask_image_options：打开输入框上方的规格 / 风格选项，并交出画图提示词规范。 */
internal class ImageOptionsExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        desk.imageOptionsVisible.post(true)
        return "规格和风格的选项已经显示在输入框上方，请用户选好后连同要求一起发给你。\n\n" + PromptAssets.text("image_prompt_spec.md")
    }
}

/** generate_image：先过本地词表，再按本轮尺寸出图，存进图片目录，回报图片名与图片记号。 */
internal class GenerateImageExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val prompt = argsOf(argumentsJson)?.optString("prompt").orEmpty().trim()
        if (prompt.isEmpty()) return BAD_ARGS
        val gate = ImagePromptGate.check(prompt)
        if (!gate.passed) return "提示词里有不能画的内容（${gate.hit}），这张图没有画。请如实告诉用户。"
        val result = try {
            Ticker.around(PhaseCatalog.IMAGE_TICK_MS, { ms ->
                desk.phaseBar.liveLine("generate_image", PhaseCatalog.IMAGE_WAITING.replace("【N】", (ms / 1000).toString()))
            }) { GenerateImageCall(desk, prompt)() }
        } catch (e: ImageRejectedException) {
            return "这张图没有通过内容审核，没有画出来${e.reason.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()}。请如实告诉用户，换个画面再试。"
        } finally {
            desk.phaseBar.dropLive("generate_image")
        }
        val file = ImageStore.save(desk.filesDir, result.imageBytes) ?: return "图画好了，但没能存到电脑上，请稍后再试。"
        return "图已经画好，显示在这条回复里；图片名：${file.nameWithoutExtension}（PPT、Word 里引用时照这个名字写）。" +
            OutputLedger.PATH_MARK + file.absolutePath
    }
}

/** recall_user_profile：按事情（可限最近几天）回想关于用户的记忆，带编号供 manage_memory 使用。 */
internal class RecallExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val args = argsOf(argumentsJson) ?: return BAD_ARGS
        val query = args.optString("query").trim()
        if (query.isEmpty()) return BAD_ARGS
        val days = args.optInt("days", 0).takeIf { it > 0 }
        desk.phaseBar.detail("recall_memory", query)
        val found = desk.memoryRepository.recall(days, query)
        desk.phaseBar.note(PhaseCatalog.foundLine(PhaseCatalog.FOUND_MEMORY, PhaseCatalog.FOUND_MEMORY_NONE, found.size))
        if (found.isEmpty()) {
            return (if (days != null) "最近 $days 天里" else "") + "没有找到相关的记忆。可以扩大时间范围再找，或用 search_chat_history 到会话原文里找。"
        }
        return "找到 ${found.size} 条相关的记忆：\n" + found.joinToString("\n") { r ->
            "编号 ${r.id}｜${OutputLedger.minuteOf(r.happenedAt)}｜${r.content}" + if (r.inferred) "（推断）" else ""
        }
    }
}

/** manage_memory：改正、忘掉或标记为错误一条记忆。 */
internal class ManageMemoryExecutor(private val desk: ToolDesk) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String {
        val args = argsOf(argumentsJson) ?: return BAD_ARGS
        val id = args.optString("factId").trim()
        if (id.isEmpty()) return BAD_ARGS
        val memory = desk.memoryRepository
        val ok = when (args.optString("action").trim().lowercase()) {
            "correct" -> {
                val value = args.optString("newValue").trim()
                if (value.isEmpty()) return "改正记忆要给出改正后的内容（newValue）。"
                memory.correct(id, value)
            }
            "forget" -> memory.forget(id)
            "reject" -> memory.reject(id)
            else -> return "action 只能是 correct、forget 或 reject。"
        }
        return if (ok) "编号 $id 的记忆已经处理好了。" else "没找到编号 $id 的记忆，或这次没能改成。请先用 recall_user_profile 查准编号。"
    }
}

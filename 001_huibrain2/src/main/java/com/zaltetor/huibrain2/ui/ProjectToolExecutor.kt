/*
 * Adapts project creation to a registry tool: it pulls a name from the JSON arguments, calls the
 * create port, and turns each outcome into a plain-language reply instead of throwing.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry
import org.json.JSONObject

// 把 ProjectTools 适配成 CapabilityRegistry 认识的形态：从参数里取出名字并执行。
//
// 参数解析在这里（JSONObject）。
// 每种结果都返回一句人话，而不是异常信息。
/** 建项目执行器：按参数里的 name 建项目，返回一句说明结果的话（建成时带上项目文件夹路径）。 */
private class ProjectToolExecutor(private val tools: ProjectTools) : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(args: String): String {
        // A blank argument string becomes an empty object; malformed JSON or a missing name both
        // end up as an empty string.
        val name = runCatching {
            JSONObject(args.ifBlank { "{}" }).optString("name")
        }.getOrDefault("").trim()
        if (name.isEmpty()) return "这次调用的参数没能解析出来，没有执行。请重新给出参数。"
        return when (val r = tools.port.create(name)) {
            is ProjectTools.Created.Done ->
                "项目【名称】建好了，已经切进去，项目文件夹在：【位置】。"
                    .replace("【名称】", r.name)
                    .replace("【位置】", r.dir.path)
            // This branch uses the trimmed requested name, because no created name comes back
            // here.
            ProjectTools.Created.NameTaken ->
                "已经有叫【名称】的项目了。".replace("【名称】", name)
            ProjectTools.Created.Failed ->
                "项目文件夹没能建成，这台电脑上那个位置可能写不进去。"
        }
    }
}

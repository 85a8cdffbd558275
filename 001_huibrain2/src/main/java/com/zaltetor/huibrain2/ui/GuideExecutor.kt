/*
 * Tool executor that ignores its JSON arguments and returns the guide text held by SupportDesk.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.CapabilityRegistry

/**
 * 导览工具的执行器：无参数，返回 SupportDesk 持有的导览文本。
 */
object GuideExecutor : CapabilityRegistry.ToolExecutor {
    override suspend fun execute(argumentsJson: String): String = SupportDesk.guideText()
}

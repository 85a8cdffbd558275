package com.zaltetor.huibrain2.model

import java.util.concurrent.ConcurrentHashMap

object CapabilityRegistry {

    data class ToolCapability(
        val id: String,
        val description: String,
        val parametersJson: String,
        val phaseKey: String?,
        val recordsToolTrace: Boolean,
        val requiredCapability: Capability?,
    )

    interface ToolExecutor {
        suspend fun execute(argumentsJson: String): String
    }

    private val tools: List<ToolCapability> = emptyList()
    /**
     * Concurrent map so executors can be attached and looked up from different threads.
     */
    private val executors = ConcurrentHashMap<String, ToolExecutor>()

    fun allTools(): List<ToolCapability> = tools

    /**
     * 注册工具执行体。[id] 必须已在 [tools] 登记，否则抛 IllegalArgumentException。
     */
    fun attachExecutor(id: String, executor: ToolExecutor) {
        require(byName(id) != null) { "尝试为未登记的工具[$id]挂接执行体——请先在 CapabilityRegistry 登记它" }
        // Attaching an id a second time replaces the earlier executor; lookups made afterwards get
        // the new one.
        executors[id] = executor
    }

    fun executorOf(id: String): ToolExecutor? = executors[id]

    fun isAttached(id: String): Boolean = executors.containsKey(id)

    /**
     * If two tools share an id, only the first in list order is found.
     */
    fun byName(name: String): ToolCapability? = tools.firstOrNull { it.id == name }

    /**
     * 「可用」的工具：它的 [ToolCapability.requiredCapability]（若有）在 [gateway] 上可用、**且**
     * 执行体已挂接（[attachExecutor]）。
     */
    fun enabledTools(gateway: ModelGateway): List<ToolCapability> = tools.filter { tool ->
        val capabilityReady = tool.requiredCapability == null || gateway.isAvailable(tool.requiredCapability)
        // A tool with no required capability still needs an attached executor before it is listed.
        capabilityReady && isAttached(tool.id)
    }

    /**
     * 把「可用」的工具映射成 [ToolSpec] 列表。
     */
    fun toolSpecsFor(gateway: ModelGateway): List<ToolSpec> =
        enabledTools(gateway).map { ToolSpec(it.id, it.description, it.parametersJson) }
}

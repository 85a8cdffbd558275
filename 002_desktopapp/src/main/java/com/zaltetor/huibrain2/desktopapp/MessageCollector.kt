/*
 * Each emitted message list gets its generated content attached on the IO dispatcher, then is
 * published to g.messages before g.refreshOutputs runs, so the refresh sees the new list.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.data.Message
import com.zaltetor.huibrain2.data.attachGeneratedContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** 收集消息流，把已生成结果补齐后写入消息状态，再刷新输出。 */
internal class MessageCollector(
    private val g: AppGraph,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        g.messages.value = withContext(Dispatchers.IO) { g.turns.attachGeneratedContent(value) }
        g.refreshOutputs()
    }
}

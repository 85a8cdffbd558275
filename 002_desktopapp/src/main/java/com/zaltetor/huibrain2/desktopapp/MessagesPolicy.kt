/*
 * A new message list counts as unchanged only when it equals the old list and the supportLetter
 * values match in the same order.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.SnapshotMutationPolicy
import com.zaltetor.huibrain2.data.Message

/** 消息快照的相等策略：列表相等且各条 supportLetter 也都相同时，视作未变。 */
internal class MessagesPolicy : SnapshotMutationPolicy<List<Message>> {
    override fun equivalent(a: List<Message>, b: List<Message>): Boolean =
        a == b && a.map { it.supportLetter } == b.map { it.supportLetter }
}

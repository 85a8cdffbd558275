package com.zaltetor.huibrain2.ui

/**
 * 单一发送状态：把“是否在发送 / 当前请求 / 哪一轮”合成一个状态。
 *
 *   Idle        ——没有在发送
 *   Sending     ——请求在发送中（requestId + turnId）
 *   Paused      ——已停住，带当前内容
 *   Cancelling  ——正在取消该请求
 */
sealed class ChatState {
    object Idle : ChatState()
    data class Sending(val requestId: String, val turnId: String) : ChatState()
    data class Paused(val requestId: String, val turnId: String, val content: String) : ChatState()
    /**
     * Cancelling keeps only requestId; turnId and any paused content are not carried over.
     */
    data class Cancelling(val requestId: String) : ChatState()
}

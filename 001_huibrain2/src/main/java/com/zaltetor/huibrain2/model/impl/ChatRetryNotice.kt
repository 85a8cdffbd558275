/*
 * Calls the request's optional onRetry callback with attempt 0 and no reason; a null callback does
 * nothing.
 */
package com.zaltetor.huibrain2.model.impl

import com.zaltetor.huibrain2.model.ChatRequest

/** 发出空的 retry 通知（attempt 0，无原因） */
internal suspend fun chatRetryNotice(request: ChatRequest) {
    request.onRetry?.invoke(0, null)
}

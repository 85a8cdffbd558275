package com.zaltetor.huibrain2.model.impl

/** 联网搜索：发出空的 retry 通知（attempt 0，无原因） */
internal suspend fun webSearchRetryNotice(onRetry: (suspend (Int, String?) -> Unit)?) = onRetry?.invoke(0, null)

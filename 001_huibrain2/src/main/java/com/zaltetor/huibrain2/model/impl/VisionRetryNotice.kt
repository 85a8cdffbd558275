/*
 * Calls the optional retry callback with attempt 0 and no reason; a null callback does nothing.
 */
package com.zaltetor.huibrain2.model.impl

internal suspend fun visionRetryNotice(onRetry: (suspend (Int, String?) -> Unit)?) = onRetry?.invoke(0, null)

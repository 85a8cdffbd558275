/*
 * Manual logout discards the remote call's Result, so the server outcome never decides what
 * happens locally.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 手动退出：在 Dispatchers.IO 上调注销端点（结果不影响后续），
 * 清令牌 → 归零冲突与检查中状态。
 */
internal suspend fun logoutAndClear(
    secrets: DesktopSecretBox,
    ownerConflict: MutableState<Boolean>,
    ownerBusy: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { logoutForResult(secrets) }
    // This waits for the IO call to return before clearing tokens and resetting both flags.
    secrets.clearAuthTokens()
    ownerConflict.value = false
    ownerBusy.value = false
}

package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.withTimeoutOrNull

/** 锁屏擦除的远端注销：最多等 5 秒，超时返回 null。 */
internal suspend fun lockWipeLogout(secrets: DesktopSecretBox): Result<AuthResult>? =
    withTimeoutOrNull(5000L) { logoutForLockWipe(secrets) }

package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox

/** 锁屏擦除的远端注销；异常包进 Result，不向外抛。 */
internal suspend fun logoutForLockWipe(secrets: DesktopSecretBox): Result<AuthResult> =
    runCatching { AuthApi.logout(secrets) }

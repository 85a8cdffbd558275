package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox

/** 校验：手机方式用重置码，否则用密码。 */
internal suspend fun forgotCardSubmitRequest(isPhone: Boolean, secrets: DesktopSecretBox, value: MutableState<String>): AuthResult =
    if (isPhone) AuthApi.applockVerifyCode(secrets, forgotCardValue(value).trim()) else AuthApi.applockVerifyPassword(secrets, forgotCardValue(value))

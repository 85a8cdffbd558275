/*
 * Asks AuthApi to send an app-lock reset code.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox

/**
 * Passes secrets straight through and returns AuthApi's AuthResult unchanged.
 */
internal suspend fun forgotCardSendCodeRequest(secrets: DesktopSecretBox): AuthResult = AuthApi.applockCode(secrets)

/*
 * Sends a password reset through AuthApi with the graph's secrets, the email, and the code and new
 * password read from state when called.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult

/**
 * Only the code is trimmed, so " 1234 " is sent as "1234", while the password is sent exactly as
 * typed.
 */
internal suspend fun passwordResetRequest(
    graph: AppGraph,
    email: String,
    code: MutableState<String>,
    pwd: MutableState<String>,
): AuthResult = AuthApi.passwordReset(
    graph.secrets,
    email,
    code.value.trim(),
    pwd.value,
)

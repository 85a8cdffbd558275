/*
 * Sends a login request through AuthApi; the email comes in as a plain string, while the password
 * is read from its state holder when the function is called.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult

internal suspend fun loginRequest(graph: AppGraph, email: String, pwd: MutableState<String>): AuthResult =
    AuthApi.login(graph.secrets, email, pwd.value)

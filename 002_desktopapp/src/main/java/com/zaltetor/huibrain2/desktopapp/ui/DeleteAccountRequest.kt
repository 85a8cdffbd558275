/*
 * Sends an account-deletion request through AuthApi with the graph's secrets and the password held
 * in the state holder at the moment of the call.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult

internal suspend fun deleteAccountRequest(graph: AppGraph, pwd: MutableState<String>): AuthResult =
    AuthApi.deleteAccount(graph.secrets, pwd.value)

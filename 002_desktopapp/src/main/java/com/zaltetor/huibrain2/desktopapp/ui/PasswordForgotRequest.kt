/*
 * Asks AuthApi to start the forgotten-password flow for the given email, using the graph's
 * secrets.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult

internal suspend fun passwordForgotRequest(graph: AppGraph, email: String): AuthResult =
    AuthApi.passwordForgot(graph.secrets, email)

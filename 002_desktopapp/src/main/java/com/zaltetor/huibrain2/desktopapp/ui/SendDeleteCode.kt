/*
 * Requests a delete code from AuthApi using the graph's secrets and returns the resulting
 * AuthResult as is.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult

suspend fun sendDeleteCode(g: AppGraph): AuthResult = AuthApi.deleteCode(g.secrets)

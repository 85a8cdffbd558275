/*
 * Reads the code from UI state, then asks AuthApi to delete the account with it and the graph's
 * secrets.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult

suspend fun submitDeleteAccountByCode(g: AppGraph, code: MutableState<String>): AuthResult {
    // Leading and trailing whitespace is stripped before sending, while code.value itself is left
    // untouched.
    val s = code.value.trim()
    return AuthApi.deleteAccountByCode(g.secrets, s)
}

/*
 * Packages the send-code step of a password change as a function object that takes no arguments,
 * so a UI event can call it directly.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph

import kotlinx.coroutines.CoroutineScope

internal class ChangePasswordSendCodeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val email: MutableState<String>,
    private val notice: MutableState<String>,
    private val graph: AppGraph,
) : () -> Unit {
    /**
     * Passes the state holders themselves rather than their values, so changePasswordSendCode
     * works on their current contents when invoked.
     */
    override fun invoke() = changePasswordSendCode(scope, busy, countdown, email, notice, graph)
}

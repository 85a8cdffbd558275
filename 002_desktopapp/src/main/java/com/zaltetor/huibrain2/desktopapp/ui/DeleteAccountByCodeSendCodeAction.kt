/*
 * Packages the send-code step of deleting an account by code as a function object that takes no
 * arguments.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph

import kotlinx.coroutines.CoroutineScope

internal class DeleteAccountByCodeSendCodeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val graph: AppGraph,
    private val notice: MutableState<String>,
) : () -> Unit {
    /**
     * Unlike the change-password variant, no email state is passed on, only the scope, busy flag,
     * countdown, graph and notice.
     */
    override fun invoke() = deleteAccountByCodeSendCode(scope, busy, countdown, graph, notice)
}

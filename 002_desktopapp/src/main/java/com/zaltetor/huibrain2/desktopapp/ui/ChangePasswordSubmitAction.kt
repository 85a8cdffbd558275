/*
 * Packages the submit step of a password change as a function object that takes no arguments,
 * holding form state, the graph and two callbacks until it is called.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph

import kotlinx.coroutines.CoroutineScope

internal class ChangePasswordSubmitAction(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val notice: MutableState<String>,
    private val pwd: MutableState<String>,
    private val confirm: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val graph: AppGraph,
    private val onSessionLost: () -> Unit,
    private val code: MutableState<String>,
) : () -> Unit {
    /**
     * The arguments here run in a different order from the constructor's, so any edit must follow
     * changePasswordSubmit's parameter list, not this class's.
     */
    override fun invoke() = changePasswordSubmit(scope, email, notice, pwd, confirm, busy, onDone, graph, onSessionLost, code)
}

/*
 * Packages the submit step of deleting an account by password as a function object that takes no
 * arguments; unlike the by-code variant, it carries a password state instead of a code state.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph

import kotlinx.coroutines.CoroutineScope

internal class DeleteAccountSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onDeleted: () -> Unit,
    private val graph: AppGraph,
    private val pwd: MutableState<String>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() = deleteAccountSubmit(scope, busy, onDeleted, graph, pwd, notice)
}

/*
 * Packages the submit step of deleting an account by code as a function object that takes no
 * arguments, for a UI event to call.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState

import com.zaltetor.huibrain2.desktopapp.AppGraph

import kotlinx.coroutines.CoroutineScope

internal class DeleteAccountByCodeSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onDeleted: () -> Unit,
    private val graph: AppGraph,
    private val code: MutableState<String>,
    private val notice: MutableState<String>,
) : () -> Unit {
    /**
     * onDeleted is passed on unchanged, and deleteAccountByCodeSubmit decides whether and when it
     * runs.
     */
    override fun invoke() = deleteAccountByCodeSubmit(scope, busy, onDeleted, graph, code, notice)
}

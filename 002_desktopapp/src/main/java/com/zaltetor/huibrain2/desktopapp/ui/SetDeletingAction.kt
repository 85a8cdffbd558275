/*
 * When invoked, stores one managed document in a shared mutable state and replaces any value held
 * there before.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.data.KnowledgeRepository

internal class SetDeletingAction(
    private val md: KnowledgeRepository.ManagedDocument,
    private val deleting: MutableState<KnowledgeRepository.ManagedDocument?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = md
    }
}

/*
 * Plain callback that only writes the captured fact into shared Compose state, so anything
 * observing that state recomposes to show it.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.data.ProfileFact

class EditFactAction(private val f: ProfileFact, private val editingState: MutableState<ProfileFact>) : () -> Unit {
    override fun invoke() {
        editingState.value = f
    }
}

/*
 * Plain callback that only writes the captured fact into shared Compose state, so anything reading
 * that state recomposes; it removes nothing itself.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.data.ProfileFact

class DeleteFactAction(private val f: ProfileFact, private val deletingState: MutableState<ProfileFact>) : () -> Unit {
    override fun invoke() {
        deletingState.value = f
    }
}

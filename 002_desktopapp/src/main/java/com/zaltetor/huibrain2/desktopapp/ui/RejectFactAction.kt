/*
 * Suspendable callback that passes the captured fact's id to the memory's reject call, so it must
 * run inside a coroutine.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.data.ProfileFact
import com.zaltetor.huibrain2.desktopapp.AppGraph

class RejectFactAction(private val g: AppGraph, private val f: ProfileFact) : suspend () -> Unit {
    override suspend fun invoke() {
        g.memory.reject(f.id)
    }
}

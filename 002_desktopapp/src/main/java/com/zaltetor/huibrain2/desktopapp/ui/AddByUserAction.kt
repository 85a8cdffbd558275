/*
 * Suspendable no-argument callback that passes its stored string to the memory's addByUser call.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph

class AddByUserAction(private val g: AppGraph, private val t: String) : suspend () -> Unit {
    override suspend fun invoke() {
        g.memory.addByUser(t)
    }
}

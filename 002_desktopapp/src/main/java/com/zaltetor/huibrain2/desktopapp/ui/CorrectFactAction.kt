/*
 * Suspendable callback that asks the memory to correct one fact, identified only by its id, using
 * the stored replacement string.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.data.ProfileFact
import com.zaltetor.huibrain2.desktopapp.AppGraph

class CorrectFactAction(private val g: AppGraph, private val f: ProfileFact, private val t: String) : suspend () -> Unit {
    override suspend fun invoke() {
        g.memory.correct(f.id, t)
    }
}

/*
 * Runs the project store's copy on Dispatchers.IO, so the calling coroutine suspends instead of
 * blocking, and returns the store's outcome unchanged.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyProjectOnIo(
    g: AppGraph,
    src: Project,
): ProjectStore.Outcome = withContext(Dispatchers.IO) {
    g.projects.copy(src)
}

/*
 * Renames a project through the store on Dispatchers.IO, so the caller suspends rather than
 * blocks, and returns the store's outcome for the caller to handle.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameProjectOnIo(
    g: AppGraph,
    p: Project,
    name: String,
): ProjectStore.Outcome = withContext(Dispatchers.IO) {
    g.projects.rename(p, name)
}

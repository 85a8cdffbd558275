/*
 * Runs the store's create for the given name on Dispatchers.IO and returns its outcome for the
 * caller to interpret.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 新建项目（IO 线程） */
internal suspend fun createProjectOnIo(
    g: AppGraph,
    name: String,
): ProjectStore.Outcome = withContext(Dispatchers.IO) {
    g.projects.create(name)
}

/*
 * Runs the store's shareTo on Dispatchers.IO and returns its Boolean, which callers treat as false
 * on failure.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareProjectOnIo(g: AppGraph, p: Project, target: File): Boolean = withContext(Dispatchers.IO) {
    g.projects.shareTo(p, target)
}

/*
 * Adapts the app graph to the project-tools port: it reports the active project, lists project
 * folders newest first, and creates or enters projects. Creation makes the folder on the IO
 * dispatcher and then enters the new project on the app scope's context.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.ui.ProjectTools
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [ProjectTools.Port] adapter, built over [AppGraph.activeProject], [ProjectStore] and [AppGraph.enterProject].
 */
class AppGraphProjectTools(private val appGraph: AppGraph) : ProjectTools.Port {

    /**
     * Returns null when no project is active.
     */
    override fun current() = appGraph.activeProject?.let { ProjectTools.Current(it.name, it.dir, it.exists()) }

    /**
     * Sorted by modification time, newest first.
     */
    override fun projects(): List<ProjectTools.Entry> = appGraph.projects.folders()
        .map { ProjectTools.Entry(it.name, it.dir, ProjectStore.modifiedAt(it)) }
        .sortedByDescending { it.modifiedAt }

    override suspend fun create(name: String): ProjectTools.Created =
        when (val outcome = withContext(Dispatchers.IO) { appGraph.projects.create(name) }) {
            // A taken name or a failed create leaves the active project unchanged.
            ProjectStore.Outcome.NameTaken -> ProjectTools.Created.NameTaken
            ProjectStore.Outcome.Failed -> ProjectTools.Created.Failed
            is ProjectStore.Outcome.Done -> {
                // The folder is made on IO; the new project is entered back on the app scope's context.
                withContext(appGraph.scope.coroutineContext) { appGraph.enterProject(outcome.project) }
                // Reached only after enterProject returns, because withContext suspends until its
                // block completes.
                ProjectTools.Created.Done(outcome.project.name, outcome.project.dir)
            }
        }

    override suspend fun enter(dir: File) {
        // Wraps the given directory directly, without going through ProjectStore.
        withContext(appGraph.scope.coroutineContext) { appGraph.enterProject(Project(dir)) }
    }
}

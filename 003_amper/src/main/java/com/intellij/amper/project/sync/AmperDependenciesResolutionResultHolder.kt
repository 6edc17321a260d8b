package com.intellij.amper.project.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.amper.dependency.resolution.DependencyNode

/**
 * Keeps the dependency graph of the last sync for the editor's live checks.
 */
@Service(Service.Level.PROJECT)
class AmperDependenciesResolutionResultHolder {
    @Volatile
    var lastResolvedGraph: DependencyNode? = null
        private set

    fun updateLastResolvedGraph(graph: DependencyNode) {
        lastResolvedGraph = graph
    }

    companion object {
        fun getInstance(project: Project): AmperDependenciesResolutionResultHolder = project.service()
    }
}

package com.intellij.amper.project.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder

/**
 * Keeps the dependency graph of the last sync for the editor's live checks, and the current graph: the last
 * sync's with the modules the editor has resolved since merged in.
 */
@Service(Service.Level.PROJECT)
class AmperDependenciesResolutionResultHolder {
    @Volatile
    var lastResolvedGraph: DependencyNodeHolder? = null
        private set

    private var currentGraph: DependencyNodeHolder? = null

    fun updateLastResolvedGraph(graph: DependencyNodeHolder) = synchronized(this) {
        lastResolvedGraph = graph
        currentGraph = graph
    }

    fun updateCurrentGraph(update: (DependencyNodeHolder?) -> DependencyNodeHolder?) = synchronized(this) {
        currentGraph = update(currentGraph)
    }

    fun withCurrentGraph(block: (DependencyNodeHolder?) -> Unit) = synchronized(this) {
        block(currentGraph)
    }

    companion object {
        fun getInstance(project: Project): AmperDependenciesResolutionResultHolder = project.service()
    }
}

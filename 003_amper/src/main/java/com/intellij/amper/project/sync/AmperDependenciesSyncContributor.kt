package com.intellij.amper.project.sync

import com.intellij.amper.amperSyncSpan
import com.intellij.openapi.application.readAction
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage

import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.dependency.resolution.ResolutionLevel
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.dr.resolver.getFragmentDependencies
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.collectBuildProblems
import org.jetbrains.amper.problems.reporting.Level

open class AmperDependenciesSyncContributor(
    private val resolutionLevel: ResolutionLevel,
) : AmperStagedSyncContributor {
    suspend fun resolveDependencies(context: AmperSyncContext) {
        reportProgress { reporter ->
            reporter.indeterminateStep {
                doResolveDependencies(context)
            }
        }
    }

    private suspend fun doResolveDependencies(context: AmperSyncContext) {
        val aom = context.session.model

        // Local resolution is skipped once the local dependencies stage has already run
        if (resolutionLevel == ResolutionLevel.LOCAL && wasStagePerformedBefore(AmperSyncStage.LOCAL_DEPENDENCIES, context.project)) {
            return
        }
        // Without a user cache root, the graph is not built and storage is left unchanged.
        val amperUserCacheRoot = loadUserCacheRootOrReport(context) ?: return

        val graph = timeLogged("Graph creation") {
            aom.createDependencyGraph(
                amperUserCacheRoot = amperUserCacheRoot,
                resolutionLevel = resolutionLevel,
                project = context.project,
            )
        }

        // Dependency problems are only reported after a network resolution
        if (resolutionLevel == ResolutionLevel.NETWORK) {
            val reporter = AmperSyncProblemReporter(context.progressReporter)
            readAction {
                graph.collectBuildProblems(reporter, Level.Warning)
            }
        }

        AmperDependenciesResolutionResultHolder.getInstance(context.project)
            .updateLastResolvedGraph(graph)

        // Project libraries are cleared first so they are rebuilt from this graph alone. The
        // libraries are stored before any module dependency on them is added.
        clean(context.storage, context.session)
        storeLibraries(graph, context)
        updateAllModulesDependencies(context.storage, graph, context.session)
    }

    private suspend fun storeLibraries(graph: DependencyNode, context: AmperSyncContext) {
        amperSyncSpan(context.session, "Store libraries") {
            // Each Maven node is visited once, even when the graph reaches it by several paths.
            val mavenDependencyNodes = graph.distinctBfsSequence().filterIsInstance<MavenDependencyNode>().toList()
            for (entityBuilder in convertToLibraryEntities(mavenDependencyNodes, context.project)) {
                context.storage.addEntity(entityBuilder)
            }
        }
    }

    private suspend fun clean(storage: MutableEntityStorage, session: AmperSyncSession) {
        // The matches are collected into a list before removal, so storage is not changed while
        // its entities are being iterated.
        amperSyncSpan(session, "Clean project libraries from storage") {
            // Cleaning only project libraries
            storage.entities(LibraryEntity::class.java)
                .filter { it.tableId is LibraryTableId.ProjectLibraryTableId }
                .toList()
                .forEach { storage.removeEntity(it) }
        }
    }

    private suspend fun updateAllModulesDependencies(
        storage: MutableEntityStorage,
        graph: DependencyNode,
        session: AmperSyncSession,
    ) {
        amperSyncSpan(session, "Update all modules dependencies") {
            graph.distinctBfsSequence().filterIsInstance<MavenDependencyNode>().forEach {
                addModuleDependency(storage, it, session)
            }
        }
    }

    private fun addModuleDependency(
        storage: MutableEntityStorage,
        node: MavenDependencyNode,
        session: AmperSyncSession,
    ) {
        // Nodes with no fragment dependencies add nothing to any module.
        val fragmentDependencies = node.getFragmentDependencies().takeIf { it.isNotEmpty() } ?: return

        for (fragmentDependency in fragmentDependencies) {
            // A fragment or module that cannot be found is skipped; the node's other fragments still get it.
            val fragment = fragmentDependency.resolveFragment(session.model) ?: continue
            val fragmentModuleEntity = storage.resolve(createModuleId(fragment)) ?: continue

            // Notations without a scope fall back to a compile-scope, non-exported dependency.
            val (scope, isExported) = when (val notation = fragmentDependency.notation) {
                is DefaultScopedNotation -> {
                    notation.dependencyScope to notation.exported
                }

                else -> DependencyScope.COMPILE to false
            }

            val dependencies = node.toDependencies(scope, isExported)

            addDependencies(fragmentModuleEntity, dependencies, storage)

            // Test fragments that are friends of this fragment get the same dependencies
            if (!fragment.isTest) {
                // Only the first friend test fragment gets the copied dependencies.
                fragment.fragmentDependants.firstOrNull { it.type == FragmentDependencyType.FRIEND && it.target.isTest }
                    ?.let { link ->
                        storage.resolve(createModuleId(link.target))?.let { testFragmentModuleEntity ->
                            addDependencies(testFragmentModuleEntity, dependencies, storage)
                        }
                    }
            }
        }
    }

    /**
     * Adds library dependencies to a module, skipping duplicates. An exported copy is kept over a
     * non-exported one.
     */
    fun addDependencies(
        moduleEntity: ModuleEntity,
        dependencies: List<LibraryDependency>,
        storage: MutableEntityStorage,
    ) {
        for (dependency in dependencies) {
            // The same library can be reached from several graph nodes, so a dependency already on
            // the module is skipped rather than added twice.
            if (moduleEntity.dependencies.contains(dependency)) continue

            // The exported flavour wins: it is swapped in for a non-exported copy, and a later
            // non-exported copy is blocked below. The final set is the same whichever order nodes
            // arrive in.
            if (dependency.exported) {
                // An exported dependency replaces its non-exported twin
                storage.modifyModuleEntity(moduleEntity) {
                    this.dependencies.remove(dependency.copy(exported = false))
                    this.dependencies.add(dependency)
                }
                continue
            }
            // A non-exported dependency is dropped when its exported twin is already present.
            if (!moduleEntity.dependencies.contains(dependency.copy(exported = true))) {
                storage.modifyModuleEntity(moduleEntity) {
                    this.dependencies.add(dependency)
                }
            }
        }
    }
}

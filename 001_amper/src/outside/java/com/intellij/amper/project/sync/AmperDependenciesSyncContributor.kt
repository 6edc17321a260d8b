/*
 * Resolves the dependency graph of every module in the Amper model, reports its problems as
 * warnings and keeps the graph in the project's resolution result holder. It then rebuilds the
 * workspace storage from that graph in a fixed order. First every project-level library is
 * removed. Then each Maven node becomes a library entity. Finally, library dependencies are
 * attached to the module entities of the fragments that declare them directly, and production
 * fragments pass them on to a friend test fragment.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.settings.AmperSystemSettings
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
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.dependency.resolution.ResolutionLevel
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.dr.resolver.DependenciesFlowType
import org.jetbrains.amper.frontend.dr.resolver.ResolutionDepth
import org.jetbrains.amper.frontend.dr.resolver.ResolutionInput
import org.jetbrains.amper.frontend.dr.resolver.getAmperFileCacheBuilder
import org.jetbrains.amper.frontend.dr.resolver.getFragmentDependencies
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.collectBuildProblems
import org.jetbrains.amper.frontend.dr.resolver.moduleDependenciesResolver
import org.jetbrains.amper.problems.reporting.Level

/**
 * The resolution level decides whether a run may be skipped as already done. It also sets the last
 * flag given to the problem reporter.
 */
class AmperDependenciesSyncContributor(private val resolutionLevel: ResolutionLevel) : AmperStagedSyncContributor {

    /**
     * Public entry point; the whole resolution runs as a single indeterminate progress step.
     */
    suspend fun resolveDependencies(context: AmperSyncContext) {
        reportProgress { progress ->
            progress.indeterminateStep {
                doResolveDependencies(context)
            }
        }
    }

    /**
     * Resolves Amper project dependencies for [resolutionLevel] and stores them
     * to the last resolve graph history holder accessible through [AmperDependenciesResolutionResultHolder].
     */
    private suspend fun doResolveDependencies(context: AmperSyncContext) {
        val aom = context.session.model
        // A LOCAL run is skipped once the local-dependencies stage has been performed for this
        // project; a NETWORK run never takes this early return.
        if (resolutionLevel == ResolutionLevel.LOCAL && wasStagePerformedBefore(AmperSyncStage.LOCAL_DEPENDENCIES, context.project)) {
            return
        }

        // Without a user cache root, the method returns before the graph is built, so storage and
        // the result holder stay unchanged.
        val root = context.loadUserCacheRootOrReport() ?: return

        val graph = timeLogged("Graph creation") {
            with(moduleDependenciesResolver) {
                // Builds the full graph at the requested level; whether sources are downloaded
                // follows the global Amper system setting, and the tracer creates spans for the
                // resolution steps.
                aom.modules.resolveDependencies(
                    ResolutionInput(
                        DependenciesFlowType.IdeSyncType(aom),
                        ResolutionDepth.GRAPH_FULL,
                        resolutionLevel,
                        AmperSystemSettings.isDownloadSources,
                        getAmperFileCacheBuilder(root),
                        { context.session.tracer.spanBuilder(it) },
                    )
                )
            }
        }

        // Report problems from the resolved dependency graph as warnings.
        val problemReporter = AmperSyncProblemReporter(context.project, context.session, resolutionLevel == ResolutionLevel.NETWORK)
        // The reporter's last flag is true only for NETWORK resolution; problems are collected
        // inside a read action.
        readAction {
            graph.collectBuildProblems(problemReporter, Level.Warning)
        }
        // The graph is stored before the workspace storage is rewritten, so the holder already has
        // the new graph when the library steps start.
        AmperDependenciesResolutionResultHolder.getInstance(context.project).updateLastResolvedGraph(graph)

        // Cleaning must come first, so that libraries from a previous sync do not remain next to
        // the freshly added ones.
        clean(context.storage, context.session)
        storeLibraries(graph, context)
        updateAllModulesDependencies(context.storage, graph, context.session)
    }

    private suspend fun storeLibraries(graph: DependencyNodeHolder, context: AmperSyncContext) {
        amperSyncSpan(context.session, "Store libraries") {
            // Each node is visited once, and every Maven node becomes a library entity, transitive
            // ones included.
            graph.distinctBfsSequence()
                .filterIsInstance<MavenDependencyNode>()
                .toList()
                .convertToLibraryEntities(context.project)
                .forEach {
                    context.storage.addEntity(it)
                }
        }
    }

    private suspend fun clean(storage: MutableEntityStorage, session: AmperSyncSession) {
        amperSyncSpan(session, "Clean project libraries from storage") {
            // The matches are copied to a list before removal, so the storage is not changed while
            // its entity sequence is still being read; libraries in other tables are left alone.
            storage.entities(LibraryEntity::class.java)
                .filter { it.tableId == LibraryTableId.ProjectLibraryTableId }
                .toList()
                .forEach { storage.removeEntity(it) }
        }
    }

    private suspend fun updateAllModulesDependencies(storage: MutableEntityStorage, graph: DependencyNode, session: AmperSyncSession) {
        amperSyncSpan(session, "Update all modules dependencies") {
            // Nodes reached only transitively are not attached to any module here.
            graph.distinctBfsSequence()
                .filterIsInstance<MavenDependencyNode>()
                // Only nodes that are direct dependencies of some fragment
                .filter { it.getFragmentDependencies().isNotEmpty() }
                .forEach { addModuleDependency(storage, it) }
        }
    }

    private fun addModuleDependency(storage: MutableEntityStorage, node: MavenDependencyNode) {
        node.getFragmentDependencies().ifEmpty { return }.forEach {
            // A fragment without a matching module entity in storage is skipped, and the other
            // fragments are still processed.
            val moduleEntity = storage.resolve(createModuleId(it.fragment)) /*Fragments corresponds to Entity ModuleEntity*/ ?: return@forEach
            // The scope and exported flag come from a scoped notation; any other notation gives a
            // COMPILE dependency that is not exported.
            val (scope, exported) = when (val notation = it.notation) {
                is DefaultScopedNotation -> notation.getDependencyScope() to notation.exported
                else -> DependencyScope.COMPILE to false
            }
            val dependencyLibrary = node.toDependencies(scope, exported)
            addDependencies(moduleEntity, dependencyLibrary, storage)

            /*Only production fragments propagate dependencies to their friend test fragment*/
            if (it.fragment.isTest) return@forEach
            // Only the first FRIEND dependant that is a test fragment gets the libraries, and it
            // gets the same list, with the same scope and exported flag, as the production module.
            val baseImplicitTestModuleDependency = it.fragment.fragmentDependants.firstOrNull { link ->
                link.type == FragmentDependencyType.FRIEND && link.target.isTest
            }
            if (baseImplicitTestModuleDependency != null) {
                storage.resolve(createModuleId(baseImplicitTestModuleDependency.target))?.let { testModuleEntity ->
                    addDependencies(testModuleEntity, dependencyLibrary, storage)
                }
            }
        }
    }

    /**
     * Keeps at most one entry per library, and the exported entry wins. For example, a module that
     * holds X(exported=false) and receives X(exported=true) ends with only X(exported=true). If it
     * receives X(exported=false) while X(exported=true) is already there, nothing changes.
     */
    fun addDependencies(moduleEntity: ModuleEntity, dependencies: List<LibraryDependency>, storage: MutableEntityStorage) {
        for (dependency in dependencies) {
            /*If the dependency is present in the module, do nothing*/
            if (dependency in moduleEntity.dependencies) continue
            /*If the dependency is exported, replace its non-exported copy with it*/
            if (dependency.exported) {
                // The non-exported copy is removed and the exported one added inside the same
                // modification.
                storage.modifyModuleEntity(moduleEntity) {
                    this.dependencies.remove(dependency.copy(exported = false))
                    this.dependencies.add(dependency)
                }
            } else {
                /*If the dependency is not exported, but its exported copy is present, do nothing*/
                if ((dependency.copy(exported = true)) in moduleEntity.dependencies) continue
                /*Otherwise add it as is*/
                storage.modifyModuleEntity(moduleEntity) {
                    this.dependencies.add(dependency)
                }
            }
        }
    }
}

/*
 * Resolves the dependencies of the Amper model at one resolution level and writes the result into
 * the IDE workspace storage as project libraries and as library dependencies of fragment modules.
 * doResolveDependencies drives the flow: it builds the graph, reports problems after a network
 * resolution and records the graph in a project-level holder. It then removes all project
 * libraries, stores one library per Maven coordinate and attaches those libraries to modules.
 * convertToLibraryEntities and toDependencies derive library ids from the same coordinates, one
 * per KMP source set for multiplatform nodes, so module dependencies point at the libraries just
 * stored.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.amperSyncSpan
import com.intellij.amper.project.entities.AmperLibraryExtensionEntity
import com.intellij.amper.project.entities.AmperProjectLibraryEntitySource
import com.intellij.amper.project.entities.amperLibraryExtension
import com.intellij.amper.project.entities.toIJModel
import com.intellij.amper.settings.AmperSystemSettings
import com.intellij.externalSystem.ImportedLibraryProperties
import com.intellij.externalSystem.ImportedLibraryType
import com.intellij.jarFinder.InternetAttachSourceProvider
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryEntityBuilder
import com.intellij.platform.workspace.jps.entities.LibraryPropertiesEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.LibraryTypeId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.libraryProperties
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.impl.legacyBridge.LegacyBridgeModifiableBase
import io.opentelemetry.api.GlobalOpenTelemetry
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.time.measureTimedValue
import org.jetbrains.amper.core.AmperUserCacheRoot
import org.jetbrains.amper.dependency.resolution.DependencyFile
import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.dependency.resolution.ResolutionLevel
import org.jetbrains.amper.dependency.resolution.ResolutionPlatform
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.dr.resolver.DependenciesFlowType
import org.jetbrains.amper.frontend.dr.resolver.ResolutionDepth
import org.jetbrains.amper.frontend.dr.resolver.ResolutionInput
import org.jetbrains.amper.frontend.dr.resolver.flow.toPlatform
import org.jetbrains.amper.frontend.dr.resolver.getAmperFileCacheBuilder
import org.jetbrains.amper.frontend.dr.resolver.getFragmentDependencies
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.collectBuildProblems
import org.jetbrains.amper.frontend.dr.resolver.moduleDependenciesResolver
import org.jetbrains.amper.problems.reporting.Level

/**
 * The resolution level is fixed at construction and decides which branches run: a LOCAL stage may
 * be skipped entirely, and only a NETWORK stage reports dependency problems.
 */
open class AmperDependenciesSyncContributor(
    private val resolutionLevel: ResolutionLevel,
) : AmperStagedSyncContributor {
    /**
     * Wraps the whole resolution in one indeterminate progress step, so progress shows no fraction
     * for graph building, library storing or module updates.
     */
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
        // When no user cache root is returned, the stage ends here, before the storage is touched,
        // so the libraries from the previous sync stay in place.
        val amperUserCacheRoot = loadUserCacheRootOrReport(context) ?: return

        // Graph creation goes through timeLogged so its duration reaches the debug log.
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
            // Problem collection walks the graph inside a read action and passes problems at
            // Level.Warning to the sync problem reporter.
            readAction {
                graph.collectBuildProblems(reporter, Level.Warning)
            }
        }

        // The graph is recorded in the project-level holder before any storage change is made.
        AmperDependenciesResolutionResultHolder.getInstance(context.project)
            .updateLastResolvedGraph(graph)

        // The order matters: every project library is removed first, storeLibraries then adds the
        // fresh set, and only afterwards are module dependencies written against those library
        // ids.
        clean(context.storage, context.session)
        storeLibraries(graph, context)
        updateAllModulesDependencies(context.storage, graph, context.session)
    }

    private suspend fun storeLibraries(graph: DependencyNode, context: AmperSyncContext) {
        amperSyncSpan(context.session, "Store libraries") {
            // Only Maven nodes become libraries; the list is materialized because
            // convertToLibraryEntities sorts it.
            val mavenDependencyNodes = graph.distinctBfsSequence().filterIsInstance<MavenDependencyNode>().toList()
            for (entityBuilder in convertToLibraryEntities(mavenDependencyNodes, context.project)) {
                context.storage.addEntity(entityBuilder)
            }
        }
    }

    /**
     * Removes every library in the project library table, whatever its entity source; module-level
     * libraries stay. The matches are copied into a list before removal so the storage is not
     * changed while its entity sequence is being read.
     */
    private suspend fun clean(storage: MutableEntityStorage, session: AmperSyncSession) {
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
        // Walks the same Maven nodes that storeLibraries converted, so each dependency refers to a
        // library built from the same coordinates.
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
        // A node that no fragment declares directly adds nothing.
        val fragmentDependencies = node.getFragmentDependencies().takeIf { it.isNotEmpty() } ?: return

        for (fragmentDependency in fragmentDependencies) {
            // A fragment or module that cannot be found is skipped; the node's other fragments still get it.
            val fragment = fragmentDependency.resolveFragment(session.model) ?: continue
            val fragmentModuleEntity = storage.resolve(createModuleId(fragment)) ?: continue

            // A DefaultScopedNotation supplies its own scope and export flag, e.g. a RUNTIME,
            // exported notation gives (RUNTIME, true); any other notation gives (COMPILE, false).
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
                // Only the first friend dependant that is a test fragment receives the copy, and
                // only when the current fragment is not itself a test; a test module that cannot
                // be resolved is skipped.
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
     * Adds each dependency unless the module already has it, with the exported form taking
     * precedence. Example: a module holding (lib, exported=false) that is given (lib,
     * exported=true) ends with only the exported entry, while adding (lib, false) when (lib, true)
     * exists changes nothing. Each addition is its own modifyModuleEntity call.
     */
    fun addDependencies(
        moduleEntity: ModuleEntity,
        dependencies: List<LibraryDependency>,
        storage: MutableEntityStorage,
    ) {
        for (dependency in dependencies) {
            // Equality covers the library id, the scope and the export flag, so the same library
            // with a different scope is added as a separate entry.
            if (moduleEntity.dependencies.contains(dependency)) continue

            if (dependency.exported) {
                // An exported dependency replaces its non-exported twin
                storage.modifyModuleEntity(moduleEntity) {
                    this.dependencies.remove(dependency.copy(exported = false))
                    this.dependencies.add(dependency)
                }
                continue
            }
            if (!moduleEntity.dependencies.contains(dependency.copy(exported = true))) {
                storage.modifyModuleEntity(moduleEntity) {
                    this.dependencies.add(dependency)
                }
            }
        }
    }
}

/**
 * Logger used by timeLogged for debug timings.
 */
private val LOG = logger<AmperDependenciesSyncContributor>()

/**
 * Builds at most one library entity per Maven coordinate. The LinkedHashMap keeps insertion order,
 * and the first node to claim a coordinate builds the library while later nodes with the same
 * coordinate are ignored.
 */
internal fun convertToLibraryEntities(
    mavenDependencyNodes: List<MavenDependencyNode>,
    project: Project,
): Collection<LibraryEntityBuilder> {
    val vfuManager = project.workspaceModel.getVirtualFileUrlManager()

    val result = LinkedHashMap<MavenCoordinates, LibraryEntityBuilder>()
    mavenDependencyNodes
        // nodes resolved for more platforms come first
        .sortedByDescending { node -> node.dependency.resolutionConfig.platforms.size }
        .forEach { node ->
            if (node.shouldBeConvertedToLibrary()) {
                // Nodes without compiled files never reach this point, because
                // shouldBeConvertedToLibrary filters them out.
                val libraries = node.dependency.files(withSources = false)
                val librariesPaths = libraries.mapNotNull { it.path }
                val librariesWithSources = node.dependency.files(withSources = true)

                // files that are not among the compiled libraries are treated as sources
                val sources = librariesWithSources.filter {
                    // Files without a path are dropped. Example: with compiled a.jar and sources
                    // a.jar plus a-sources.jar, only a-sources.jar counts as a source.
                    val path = it.path
                    path != null && path !in librariesPaths
                }

                when {
                    // multiplatform dependency: one library per KMP source set
                    node.dependency.resolutionConfig.platforms.size > 1 -> {
                        val nodeCoordinates = libraries.map {
                            node.mavenCoordinates(kmpSourceSet = it.kmpSourceSet)
                        }

                        val coordinatesAreAlreadyProcessed = result.keys.containsAll(nodeCoordinates)

                        if (!coordinatesAreAlreadyProcessed) {
                            val librariesPerSourceSet = libraries.groupBy { it.kmpSourceSet }
                            val sourcesPerSourceSet = sources.groupBy { it.kmpSourceSet }

                            for ((kmpSourceSet, kmpSourceSetLibraries) in librariesPerSourceSet) {
                                val mavenCoordinates = node.mavenCoordinates(kmpSourceSet = kmpSourceSet)

                                if (!result.containsKey(mavenCoordinates)) {
                                    val kmpSourceSetSources = sourcesPerSourceSet[kmpSourceSet] ?: emptyList()

                                    val kmpSourceSetFiles: List<Pair<DependencyFile, LibraryRootTypeId>> = kmpSourceSetLibraries.map { it to LibraryRootTypeId.COMPILED } + kmpSourceSetSources.map { it to LibraryRootTypeId.SOURCES }

                                    result[mavenCoordinates] = convertToLibrary(
                                        vfuManager,
                                        node,
                                        mavenCoordinates,
                                        kmpSourceSetFiles.toMap()
                                    )
                                }
                            }
                        }
                    }

                    else -> {
                        // A single-platform node uses its plain coordinates, so all of its
                        // compiled and source files go into one library.
                        val mavenCoordinates = node.mavenCoordinates()

                        if (!result.containsKey(mavenCoordinates)) {
                            val files = libraries.map { it to LibraryRootTypeId.COMPILED } + sources.map { it to LibraryRootTypeId.SOURCES }

                            result[mavenCoordinates] = convertToLibrary(
                                vfuManager,
                                node,
                                mavenCoordinates,
                                files.toMap()
                            )
                        }
                    }
                }
            }
        }

    // Libraries are returned in the order their coordinates were first added.
    return result.values
}

/**
 * Only nodes that have resolved files are converted to libraries.
 */
private fun MavenDependencyNode.shouldBeConvertedToLibrary() = dependency.files(withSources = false).isNotEmpty()

/**
 * Builds library roots from the file-to-type map. A compiled file that is missing on disk is
 * dropped, and a missing source file is also looked up among manually attached sources. Any other
 * root type yields no root.
 */
private fun convertToLibrary(
    vfuManager: VirtualFileUrlManager,
    node: MavenDependencyNode,
    mavenCoordinates: MavenCoordinates,
    files: Map<DependencyFile, LibraryRootTypeId>
): LibraryEntityBuilder {
    val roots = files.mapNotNull { (file, type) ->
        val url = when (type) {
            LibraryRootTypeId.COMPILED -> file.toVirtualFileIfExists(vfuManager)
            LibraryRootTypeId.SOURCES -> file.toVirtualFileIfExists(vfuManager) ?: type.toManuallyAttachedSources(file, vfuManager)
            else -> null
        }
        url?.let {
            LibraryRoot(it, type)
        }
    }

    // Platforms are the union of the files' own KMP platforms; the node's resolution platforms are
    // used only when no file reports any.
    val platforms = files.mapNotNull { it.key.kmpPlatforms }.flatten().toSet().ifEmpty {
        node.dependency.resolutionConfig.platforms
    }

    return convertToLibrary(node, mavenCoordinates, roots, platforms)
}

/**
 * Looks in the directory from InternetAttachSourceProvider.getLibrarySourceDir for a file with the
 * same name as the missing source file, and returns it only if that file exists; any root type
 * other than SOURCES returns null.
 */
private fun LibraryRootTypeId.toManuallyAttachedSources(
    file: DependencyFile,
    vfuManager: VirtualFileUrlManager
): VirtualFileUrl? = if (this == LibraryRootTypeId.SOURCES) {
    // checks for manually attached source
    file.path?.fileName?.let { fileName ->
        InternetAttachSourceProvider.getLibrarySourceDir().toPath().resolve(fileName)?.toVirtualFileUrlIfExists(vfuManager)
    }
} else null

private fun convertToLibrary(
    node: MavenDependencyNode,
    mavenCoordinates: MavenCoordinates,
    roots: List<LibraryRoot>,
    platforms: Set<ResolutionPlatform>
): LibraryEntityBuilder {
    // The name and table come from the coordinates, so per-source-set coordinates give separately
    // named libraries.
    val libraryId = mavenCoordinates.libraryId

    return LibraryEntity(
        libraryId.name,
        libraryId.tableId,
        roots,
        AmperProjectLibraryEntitySource
    ) {
        val ijPlatforms = platforms.map { it.toPlatform().toIJModel() }.toSet()

        // The extension stores the node's plain coordinates without a source set, so every
        // per-source-set library of one node carries the same coordinates here, next to its own
        // platform set.
        this.amperLibraryExtension = AmperLibraryExtensionEntity(
            ijPlatforms,
            node.mavenCoordinates(),
            this.entitySource
        ) {
            this.parentKmpCoordinates = node.parentKmpLibraryCoordinates?.toIJMavenCoordinates()
        }

        // The library is marked as an imported external-system library, and its properties tag
        // holds the serialized per-library coordinates.
        this.typeId = LibraryTypeId(ImportedLibraryType.IMPORTED_LIBRARY_KIND.kindId)
        this.libraryProperties = LibraryPropertiesEntity(this.entitySource) {
            this.propertiesXmlTag = LegacyBridgeModifiableBase.serializeComponentAsString(
                "properties",
                ImportedLibraryProperties(mavenCoordinates)
            )
        }
    }
}

private fun DependencyFile.toVirtualFileIfExists(vfuManager: VirtualFileUrlManager): VirtualFileUrl? =
    this.path?.toVirtualFileUrlIfExists(vfuManager)

/**
 * A path becomes a virtual file URL only if it exists at call time; VfsUtil.getUrlForLibraryRoot
 * gives the URL form the IDE uses for library roots.
 */
private fun Path.toVirtualFileUrlIfExists(vfuManager: VirtualFileUrlManager): VirtualFileUrl? {
    if (this.exists()) {
        val urlForLibraryRoot = VfsUtil.getUrlForLibraryRoot(this)
        return vfuManager.getOrCreateFromUrl(urlForLibraryRoot)
    }
    return null
}

/**
 * Derives module dependencies with the same keying as convertToLibraryEntities. A node without
 * compiled files yields none, a multiplatform node yields one dependency per file's source set,
 * and any other node yields one. Duplicate ids from files in the same source set are skipped later
 * by addDependencies.
 */
@Suppress("UnstableApiUsage")
internal fun MavenDependencyNode.toDependencies(
    scope: DependencyScope,
    isExported: Boolean,
): List<LibraryDependency> {
    if (!shouldBeConvertedToLibrary()) {
        return emptyList()
    }

    if (dependency.resolutionConfig.platforms.size > 1) {
        val libraries = dependency.files()
        return libraries.map {
            val libraryId = mavenCoordinates(kmpSourceSet = it.kmpSourceSet).libraryId
            LibraryDependency(libraryId, isExported, scope)
        }
    } else {
        val libraryId = mavenCoordinates().libraryId
        return listOf(LibraryDependency(libraryId, isExported, scope))
    }
}

/**
 * Resolves the dependencies of all modules of the model at [resolutionLevel] into one graph.
 */
internal suspend fun Model.createDependencyGraph(
    amperUserCacheRoot: AmperUserCacheRoot,
    resolutionLevel: ResolutionLevel,
    project: Project,
): DependencyNodeHolder = with(moduleDependenciesResolver) {
    // The graph is always resolved to full depth whatever the level. Source download follows
    // AmperSystemSettings.isDownloadSources, and tracing spans go to the "Amper" tracer of the
    // global OpenTelemetry instance.
    modules.resolveDependencies(
        ResolutionInput(
            DependenciesFlowType.IdeSyncType(this@createDependencyGraph),
            ResolutionDepth.GRAPH_FULL,
            resolutionLevel,
            AmperSystemSettings.isDownloadSources,
            getAmperFileCacheBuilder(amperUserCacheRoot),
            { GlobalOpenTelemetry.getTracer("Amper").spanBuilder(it) },
        )
    )
}

/**
 * Returns the block's value unchanged and logs only when the run took at least one whole
 * millisecond, so a 0 ms step is not logged. An exception from the block propagates without a log
 * line.
 */
internal suspend fun <T> timeLogged(action: String, block: suspend () -> T): T {
    return measureTimedValue { block() }
        .also {
            if (it.duration.inWholeMilliseconds > 0) {
                LOG.debug("########## $action: ${it.duration.inWholeMilliseconds}ms")
            }
        }
        .value
}

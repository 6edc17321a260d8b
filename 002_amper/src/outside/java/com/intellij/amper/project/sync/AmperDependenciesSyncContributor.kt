/*
 * Resolves the dependency graph of all Amper modules during IDE sync and writes the result into
 * the workspace model as project libraries and module library dependencies. doResolveDependencies
 * drives every step in order: it builds the full graph, reports resolution messages to sync
 * progress, collects PSI-anchored build problems into a per-project holder, removes previous Amper
 * project libraries, stores one library per Maven coordinate, then attaches LibraryDependency
 * entries to module entities. Module dependencies refer to libraries by libraryId, and libraries
 * are stored before those references are added. Multiplatform nodes map to one library per KMP
 * source set, single-platform nodes to one library.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.codeInsight.diagnostics.NoOpCollectingProblemReporter
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperProjectLibraryEntitySource
import com.intellij.amper.settings.AmperSystemSettings
import com.intellij.build.events.MessageEvent
import com.intellij.configurationStore.XmlSerializer
import com.intellij.externalSystem.ImportedLibraryProperties
import com.intellij.externalSystem.ImportedLibraryType
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryPropertiesEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTypeId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.jps.entities.projectLibraries
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.psi.PsiFile
import java.nio.file.Files
import kotlin.time.measureTimedValue
import org.jetbrains.amper.core.messages.BuildProblem
import org.jetbrains.amper.dependency.resolution.DependencyFile
import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.dependency.resolution.Message
import org.jetbrains.amper.dependency.resolution.ResolutionLevel
import org.jetbrains.amper.dependency.resolution.Severity
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.dr.resolver.DependenciesFlowType
import org.jetbrains.amper.frontend.dr.resolver.ResolutionDepth
import org.jetbrains.amper.frontend.dr.resolver.ResolutionInput
import org.jetbrains.amper.frontend.dr.resolver.getFragmentDependencies
import org.jetbrains.amper.frontend.dr.resolver.moduleDependenciesResolver
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reportBuildProblems
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reportOverriddenDirectModuleDependencies
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource

/**
 * resolutionLevel is used twice: it goes into the ResolutionInput for the graph, and it is the
 * minimum dependency state a Maven node needs before modules get a dependency on it.
 */
class AmperDependenciesSyncContributor(val resolutionLevel: ResolutionLevel) : AmperStagedSyncContributor {

  suspend fun resolveDependencies(context: AmperSyncContext) {
    // Resolution has no measurable fraction of progress, so it runs as one indeterminate step.
    reportProgress { reporter ->
      reporter.indeterminateStep {
        doResolveDependencies(context)
      }
    }
  }

  suspend fun doResolveDependencies(context: AmperSyncContext) {
    val aom = context.session.model
    // Timing is logged only at debug level and only when the step takes at least one whole
    // millisecond.
    val graph = timeLogged("Graph creation") {
      with(moduleDependenciesResolver) {
        aom.modules.resolveDependencies(
          ResolutionInput(
            DependenciesFlowType.IdeSyncType(
              aom
            ),
            ResolutionDepth.GRAPH_FULL,
            resolutionLevel,
            AmperSystemSettings.isDownloadSources,
          )
        )
      }
    }

    // Messages from all distinct nodes are gathered into a set, so messages that are equal to each
    // other are reported once even when several nodes carry them.
    val messages = graph.distinctBfsSequence().flatMap { it.messages }.toSet()
    messages.forEach { message ->
      val level = when (message.severity) {
        Severity.INFO -> MessageEvent.Kind.INFO
        Severity.WARNING -> MessageEvent.Kind.WARNING
        Severity.ERROR -> MessageEvent.Kind.ERROR
      }
      val syncProgress = context.session.syncProgress
      syncProgress.reportMessage(message.getMessage(), level)
      // An ERROR message is both shown in the sync output and recorded as a fatal sync error.
      if (message.severity == Severity.ERROR) {
        syncProgress.recordFatalError(message.getMessage())
      }
    }

    if (LOG.isDebugEnabled) {
      // Each severity is joined into a single log entry; a severity with no messages yields a
      // blank string and logs nothing.
      messages.filter { it.severity == Severity.ERROR }.joinToString("\n") { it.text }.ifNotBlank { LOG.error(it) }
      messages.filter { it.severity == Severity.WARNING }.joinToString("\n") { it.text }.ifNotBlank { LOG.warn(it) }
      messages.filter { it.severity == Severity.INFO }.joinToString("\n") { it.text }.ifNotBlank { LOG.info(it) }
    }

    collectBuildProblems(context.project, graph)

    // Removing every project library whose source is an AmperEntitySource first means libraries
    // from an earlier sync that are no longer resolved do not remain; the current ones are added
    // back right after.
    clean(context.storage)
    graph.distinctBfsSequence()
      .filterIsInstance<MavenDependencyNode>()
      .toList()
      .convertToLibraryEntities(context.project)
      .forEach { (mavenCoordinates: MavenCoordinates, entityBuilder: LibraryEntity.Builder) ->
        storeLibraryEntity(context.storage, mavenCoordinates, entityBuilder)
      }
    // Runs after the libraries are stored, so the added dependencies point at library ids present
    // in this storage.
    updateAllModulesDependencies(context.storage, graph)
  }

  private suspend fun collectBuildProblems(
    project: Project,
    graph: DependencyNodeHolder,
  ) {
    // Groups problems by the file that contains their PSI element, so the holder can serve them
    // per file.
    val dependenciesBuildProblems = mutableMapOf<PsiFile, MutableSet<BuildProblem>>()

    // Collects problems in memory instead of reporting them, so they can be filtered and grouped
    // below.
    val problemReporter = NoOpCollectingProblemReporter()
    graph.distinctBfsSequence().forEach { node ->
      node.reportBuildProblems(problemReporter)
      node.reportOverriddenDirectModuleDependencies(problemReporter)
    }

    // Only problems anchored to a PSI element are kept, and the same message on the same element
    // from several nodes is kept once.
    problemReporter.problems.filter { it.source is PsiBuildProblemSource }
      .distinctBy { (it.source as PsiBuildProblemSource).psiElement to it.message }
      .forEach { buildProblem ->
        val source = buildProblem.source
        if (source is PsiBuildProblemSource) {
          // Reading containingFile needs a read action; the set is fetched or created inside it
          // and the problem is added after it returns.
          readAction {
            val containingFile =
              source.psiElement.containingFile
            dependenciesBuildProblems.computeIfAbsent(containingFile) { mutableSetOf() }
          }.add(buildProblem)
        }
      }

    val holder = AmperDependenciesProblemsHolder.getInstance(project)
    holder.updateProjectDependenciesBuildProblems(dependenciesBuildProblems.mapValues { it.value.toList() })
  }

  /**
   * Appends extra in parentheses, e.g. text "Not found" with extra "x" gives "Not found (x)".
   */
  private fun Message.getMessage() = "$text ($extra)"

  private inline fun String.ifNotBlank(action: (String) -> Unit) {
    if (isNotBlank()) action(this)
  }

  private fun storeLibraryEntity(
    storage: MutableEntityStorage,
    mavenCoordinates: MavenCoordinates,
    libraryEntityBuilder: LibraryEntity.Builder,
  ) {
    // The properties builder is null when serialization gives no element; the library is then
    // stored with no type id, as a plain library.
    mavenCoordinates.toLibraryPropertiesEntity(libraryEntityBuilder)
      .let {
        libraryEntityBuilder.typeId =
          if (it != null) ImportedLibraryType.IMPORTED_LIBRARY_KIND.kindId.let { LibraryTypeId(it) }
          else null

        // The library is added before its properties entity, which refers to it through library.
        storage.addEntity(libraryEntityBuilder)
        if (it != null) {
          storage.addEntity(it)
        }
      }
  }

  private fun clean(storage: MutableEntityStorage) {
    storage.projectLibraries
      .filter { it.entitySource is AmperEntitySource }
      .forEach { storage.removeEntity(it) }
  }

  private fun updateAllModulesDependencies(storage: MutableEntityStorage, graph: DependencyNode) {
    // Nodes whose dependency state is below resolutionLevel.state give no module dependency, even
    // though their library may already be stored.
    graph.distinctBfsSequence()
      .filterIsInstance<MavenDependencyNode>()
      .filter { it.dependency.state >= resolutionLevel.state }
      .forEach { node -> addModuleDependency(storage, node) }
  }

  private fun addModuleDependency(storage: MutableEntityStorage, node: MavenDependencyNode) {
    // A node reached by no fragment is skipped entirely.
    val fragmentDependencies = node.getFragmentDependencies().takeIf { it.isNotEmpty() } ?: return
    for (fragmentDependency in fragmentDependencies) {
      val fragment = fragmentDependency.fragment
      // A fragment whose module is not in storage is skipped; the node's other fragment
      // dependencies are still processed.
      val moduleEntity = storage.resolve(fragment.createModuleId()) ?: continue

      val notation = fragmentDependency.notation!!
      val dependencies = node.toDependencies(notation)
      addDependencies(moduleEntity, dependencies, storage)

      // A test fragment that is a friend of a production fragment gets the same dependencies
      if (!fragmentDependency.fragment.isTest) {
        // Only the first FRIEND dependant that is a test fragment gets the copied dependencies.
        val testFragment = fragmentDependency.fragment.fragmentDependants.firstOrNull {
          it.type == FragmentDependencyType.FRIEND && it.target.isTest
        }?.target
        if (testFragment != null) {
          val testModuleEntity = storage.resolve(testFragment.createModuleId())
          if (testModuleEntity != null) {
            addDependencies(testModuleEntity, dependencies, storage)
          }
        }
      }
    }
  }

  /**
   * Keeps at most one variant of each library dependency per module, favouring exported. E.g. a
   * module holding (lib, exported=false) that receives (lib, exported=true) ends with only the
   * exported one; receiving the non-exported one after the exported one changes nothing.
   */
  fun addDependencies(
    moduleEntity: ModuleEntity,
    dependencies: List<LibraryDependency>,
    storage: MutableEntityStorage,
  ) {
    for (dependency in dependencies) {
      // Module already has this dependency, skipping
      if (moduleEntity.dependencies.contains(dependency)) {
        continue
      }
      if (dependency.exported) {
        // if non-exported dependency is already defined we override it by the new exported one
        storage.modifyModuleEntity(moduleEntity) {
          this.dependencies.remove(dependency.copy(exported = false))
          this.dependencies.add(dependency)
        }
        continue
      }

      // If exported dependency is defined, we don't need to add non-exported one
      if (moduleEntity.dependencies.contains(dependency.copy(exported = true))) {
        continue
      }

      // Define new non-exported dependency
      storage.modifyModuleEntity(moduleEntity) {
        this.dependencies.add(dependency)
      }
    }
  }
}

private val LOG: Logger = logger<AmperDependenciesSyncContributor>()

internal suspend fun List<MavenDependencyNode>.convertToLibraryEntities(project: Project):
Map<MavenCoordinates, LibraryEntity.Builder> {
  // Map keyed by coordinates: the first node that produces a coordinate wins, except as noted for
  // multiplatform nodes.
  val vfuManager = WorkspaceModel.getInstance(project).getVirtualFileUrlManager()
  val result = mutableMapOf<MavenCoordinates, LibraryEntity.Builder>()
  for (node in this@convertToLibraryEntities) {
    val dependencyFiles = node.dependency.files(AmperSystemSettings.isDownloadSources)
    // More than one platform marks a multiplatform node, whose files are split by KMP source set.
    if (node.context.settings.platforms.size > 1) {
      val nodeCoordinates = dependencyFiles.map { node.mavenCoordinates(it.kmpSourceSet) }
      // The node is skipped only when all its per-source-set coordinates already exist; otherwise
      // every source set is converted, and put replaces any entry already stored under the same
      // coordinates.
      if (!result.keys.containsAll(nodeCoordinates)) {
        // this dependencyNode is multi-platform dependency - one node maps to multiple coordinates, one per source set
        dependencyFiles.groupBy { it.kmpSourceSet }.entries.forEach { sourceSetNameToDependencyFiles ->
          val sourceSet = sourceSetNameToDependencyFiles.key
          val files = sourceSetNameToDependencyFiles.value
          val mavenCoordinates = node.mavenCoordinates(sourceSet)

          files.convertToLibrary(vfuManager, mavenCoordinates, result)
        }
      }
    }
    else {
      val mavenCoordinates = node.mavenCoordinates()
      // A single-platform node whose coordinates are already mapped is skipped.
      if (!result.containsKey(mavenCoordinates)) {
        dependencyFiles.convertToLibrary(vfuManager, mavenCoordinates, result)
      }
    }
  }
  return result
}

private suspend fun List<DependencyFile>.convertToLibrary(
  vfuManager: VirtualFileUrlManager,
  mavenCoordinates: MavenCoordinates,
  result: MutableMap<MavenCoordinates, LibraryEntity.Builder>
) {
  // Only files whose path is known and exists on disk become roots; the library is still created
  // when none remain, with an empty root list.
  val roots = mapNotNull { dependencyFile ->
                          dependencyFile.getPath()?.takeIf { Files.exists(it) }?.let { path ->
                            vfuManager.getOrCreateFromUrl(VfsUtil.getUrlForLibraryRoot(path)) to dependencyFile
                          }
                        }
                        .map { (virtualFileUrl, dependencyFile) ->
                          LibraryRoot(virtualFileUrl, dependencyFile.getNameWithoutExtension().fileNameToLibraryRootType())
                        }
  // The library takes its name and table from the coordinates' libraryId, the same id used by
  // LibraryDependency in toDependencies.
  result.put(mavenCoordinates,
      LibraryEntity(
        mavenCoordinates.libraryId.name,
        mavenCoordinates.libraryId.tableId,
        roots,
        AmperProjectLibraryEntitySource
      ))
}

/**
 * Classifies by the name without extension, e.g. "lib-1.0-sources" is SOURCES and "lib-1.0" is
 * COMPILED.
 */
private fun String.fileNameToLibraryRootType(): LibraryRootTypeId =
  if (this.endsWith("-sources") || this.endsWith("-sources.jar")) LibraryRootTypeId.SOURCES
  else LibraryRootTypeId.COMPILED

/**
 * Serializes the coordinates as ImportedLibraryProperties, renames the root element to
 * "properties" and stores the XML text in an entity with the same source as the library.
 */
internal fun MavenCoordinates.toLibraryPropertiesEntity(library: LibraryEntity.Builder): LibraryPropertiesEntity.Builder? {
  val properties = ImportedLibraryProperties(this)
  val propertiesElement = XmlSerializer.serialize(properties)
  if (propertiesElement == null) {
    return null
  }
  propertiesElement.name = "properties"
  val propertiesXmlTag = JDOMUtil.writeElement(propertiesElement)
  return LibraryPropertiesEntity(library.entitySource) {
    this.library = library
    this.propertiesXmlTag = propertiesXmlTag
  }
}

internal fun MavenDependencyNode.toDependencies(notation: DefaultScopedNotation): List<LibraryDependency> {
  val dependencyScope = notation.dependencyScope
  val exported = notation.exported
  val sourceSets = context.settings.platforms
  // With several platforms, each dependency file yields its own dependency, on the coordinates of
  // that file's source set, so one node can give several entries.
  return if (sourceSets.size > 1) {
    dependency.files().map { kmpDependencyNode ->
      LibraryDependency(this.mavenCoordinates(kmpDependencyNode.kmpSourceSet).libraryId, exported, dependencyScope)
    }
  }
  else {
    listOf(LibraryDependency(this.mavenCoordinates().libraryId, exported, dependencyScope))
  }
}

/**
 * Returns the block's value unchanged; elapsed time is logged at debug level only when it reaches
 * at least one whole millisecond, so runs under 1 ms leave no log line.
 */
internal suspend fun <T> timeLogged(action: String, block: suspend () -> T): T {
  return measureTimedValue {
      block()
    }
    .also {
      if (it.duration.inWholeMilliseconds > 0) {
        LOG.debug("########## $action: ${it.duration.inWholeMilliseconds}ms")
      }
    }
    .value
}

package com.intellij.amper.project.sync

import com.intellij.amper.project.entities.AmperProjectLibraryEntitySource
import com.intellij.amper.settings.AmperSystemSettings
import com.intellij.configurationStore.XmlSerializer
import com.intellij.externalSystem.ImportedLibraryProperties
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryPropertiesEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

import java.nio.file.Files
import kotlin.time.measureTimedValue

import org.jetbrains.amper.dependency.resolution.DependencyFile
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.frontend.DefaultScopedNotation

private val LOG: Logger = logger<AmperDependenciesSyncContributor>()

internal suspend fun List<MavenDependencyNode>.convertToLibraryEntities(project: Project):
Map<MavenCoordinates, LibraryEntity.Builder> {
  val vfuManager = WorkspaceModel.getInstance(project).getVirtualFileUrlManager()
  val result = mutableMapOf<MavenCoordinates, LibraryEntity.Builder>()
  for (node in this@convertToLibraryEntities) {
    val dependencyFiles = node.dependency.files(AmperSystemSettings.isDownloadSources)
    if (node.context.settings.platforms.size > 1) {
      val nodeCoordinates = dependencyFiles.map { node.mavenCoordinates(it.kmpSourceSet) }
      // Rebuilds every source-set library unless all of this node's coordinates are already
      // mapped. Coordinates that are only partly mapped get overwritten by put. A node with no
      // files gives an empty list, which containsAll accepts, so nothing is added.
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
      // A single-platform node whose coordinates are already mapped is skipped, so the earlier
      // entry stays.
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
  // Files with no path, or missing on disk, are dropped, so a library may be created with no
  // roots.
  val roots = mapNotNull { dependencyFile ->
                          dependencyFile.getPath()?.takeIf { Files.exists(it) }?.let { path ->
                            vfuManager.getOrCreateFromUrl(VfsUtil.getUrlForLibraryRoot(path)) to dependencyFile
                          }
                        }
                        .map { (virtualFileUrl, dependencyFile) ->
                          LibraryRoot(virtualFileUrl, dependencyFile.getNameWithoutExtension().fileNameToLibraryRootType())
                        }
  // put replaces any builder already stored under these coordinates.
  result.put(mavenCoordinates,
      LibraryEntity.create(
        mavenCoordinates.getLibraryId().name,
        mavenCoordinates.getLibraryId().tableId,
        roots,
        AmperProjectLibraryEntitySource
      ))
}

/**
 * For example "lib-1.0-sources" or "lib-1.0-sources.jar" gives SOURCES, while "lib-1.0" gives
 * COMPILED.
 */
private fun String.fileNameToLibraryRootType(): LibraryRootTypeId =
  if (this.endsWith("-sources") || this.endsWith("-sources.jar")) LibraryRootTypeId.SOURCES
  else LibraryRootTypeId.COMPILED

internal fun MavenCoordinates.toLibraryPropertiesEntity(library: LibraryEntity.Builder): LibraryPropertiesEntity.Builder? {
  val properties = ImportedLibraryProperties(this)
  val propertiesElement = XmlSerializer.serialize(properties)
  // No properties entity is made when serialization yields nothing.
  if (propertiesElement == null) {
    return null
  }
  // Renamed so the stored XML root element is always "properties".
  propertiesElement.name = "properties"
  val propertiesXmlTag = JDOMUtil.writeElement(propertiesElement)
  return LibraryPropertiesEntity.create(library.entitySource) {
    this.library = library
    this.propertiesXmlTag = propertiesXmlTag
  }
}

internal fun MavenDependencyNode.toDependencies(notation: DefaultScopedNotation): List<LibraryDependency> {
  val dependencyScope = notation.getDependencyScope()
  val exported = notation.exported
  val sourceSets = context.settings.platforms
  // A multiplatform node yields one dependency per resolved file, each pointing to its source
  // set's library. Sources are not requested here.
  return if (sourceSets.size > 1) {
    dependency.files().map { kmpDependencyNode ->
      LibraryDependency(this.mavenCoordinates(kmpDependencyNode.kmpSourceSet).getLibraryId(), exported, dependencyScope)
    }
  }
  else {
    listOf(LibraryDependency(this.mavenCoordinates().getLibraryId(), exported, dependencyScope))
  }
}

internal suspend fun <T> timeLogged(action: String, block: suspend () -> T): T {
  return measureTimedValue {
      block()
    }
    .also {
      // Runs shorter than one whole millisecond are not logged.
      if (it.duration.inWholeMilliseconds > 0) {
        LOG.debug("########## $action: ${it.duration.inWholeMilliseconds}ms")
      }
    }
    .value
}

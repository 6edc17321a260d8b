/*
 * Helpers used during project sync to turn the Amper model into workspace-model ids and entities,
 * and to walk relations inside that model. Module ids come from "<module>.<fragment>" names, and
 * library ids come from Maven coordinates. Fragment links are resolved by name against an
 * AmperModel. The transitive dependency walk adds links to one shared set, so each link is
 * expanded at most once and cycles end. The rest covers loading the user cache root, adding source
 * roots to a content root, spotting plugin-related build problems and finding the common ancestor
 * of two URLs.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.schema.AmperElementPathStep
import com.intellij.amper.codeInsight.schema.buildAmperElementPath
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.amperFragment
import com.intellij.java.library.MavenCoordinates
import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.platform.workspace.jps.entities.ContentRootEntityBuilder
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil
import java.io.File
import kotlin.io.path.name
import org.jetbrains.amper.core.AmperUserCacheInitializationFailure
import org.jetbrains.amper.core.AmperUserCacheRoot
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.isDescendantOf
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource

/**
 * A generic utils as extensions for various objects located in the project sync
 * that are not class-specific. That functions here mostly extension functions for the entities and building
 * some relations or for creating one or another entity.
 */

fun createModuleName(amperModule: AmperModel.Module, fragment: AmperModel.Fragment): String {
  // For module "app" and fragment "jvm" this gives "app.jvm", so two fragments with equal module
  // and fragment names get the same ModuleId.
  return amperModule.name + "." + fragment.name
}

fun createModuleId(amperModule: AmperModel.Module, fragment: AmperModel.Fragment): ModuleId {
  return ModuleId(createModuleName(amperModule, fragment))
}

fun createModuleName(fragment: Fragment): String {
  // Unlike the AmperModel overload, this one takes the module's userReadableName rather than its
  // name.
  return fragment.module.userReadableName + "." + fragment.name
}

fun createModuleId(fragment: Fragment): ModuleId {
  return ModuleId(createModuleName(fragment))
}


@Suppress("UnstableApiUsage")
val MavenCoordinates.libraryId: LibraryId
  get() {
    // Equal coordinates give an equal id, for example "Amper: org.example:lib:1.0" in the project
    // library table, so repeated dependencies share one library.
    return LibraryId("Amper: ${groupId}:${artifactId}:${version}", LibraryTableId.ProjectLibraryTableId)
  }

@Suppress("UnstableApiUsage")
val DefaultScopedNotation.dependencyScope: DependencyScope
  get() {
    // Both flags give COMPILE, compile alone (compile-only) PROVIDED, runtime alone RUNTIME; when
    // neither is set the scope is PROVIDED.
    return if (compile && runtime) {
      DependencyScope.COMPILE
    } else {
      if (runtime) {
        DependencyScope.RUNTIME
      } else {
        DependencyScope.PROVIDED
      }
    }
  }

fun AmperModel.Fragment.Link.findTarget(module: AmperModel.Module): AmperModel.Fragment? {
  // Returns the first fragment with a matching name, or null when none matches.
  return module.fragments.firstOrNull { fragment -> fragment.name == targetName }
}

fun AmperModel.Fragment.Link.findTarget(model: AmperModel): AmperModel.Fragment? {
  // Looks up the module by targetModuleName and then the fragment by targetName; it returns null
  // if either is missing.
  return model.modules.firstOrNull { module -> module.name == targetModuleName }?.let {
    findTarget(it)
  }
}

fun AmperModel.Fragment.Notation.ModuleDependency.findTarget(model: AmperModel): AmperModel.Module? {
  return model.modules.firstOrNull { module -> module.name == targetName }
}

/**
 * Check entity to represent single platform fragment
 */
@Suppress("UnstableApiUsage")
fun ModuleEntity.isForSinglePlatform(platform: AmperModel.Fragment.Platform): Boolean {
  // True only when the fragment has exactly one platform equal to the given one; entities without
  // an Amper fragment, or with several platforms, give false.
  return amperFragment?.fragment?.platforms?.singleOrNull() == platform
}


fun AmperModel.Fragment.findFragmentRefinesIn(
  module: AmperModel.Module
): List<AmperModel.Fragment> {
  // Friend links are left out, and each target is searched only in the given module, whatever
  // targetModuleName says; links that don't resolve are dropped.
  return fragmentDependencies.filter { !it.isFriend }.mapNotNull {
    it.findTarget(module)
  }
}

val AmperModel.Fragment.Platform.amperPlatform: Platform
  get() = Platform.valueOf(this.name)

val AmperModel.Fragment.amperPlatforms: List<Platform>
  get() = this.platforms.map { it.amperPlatform }

val AmperModel.Fragment.amperPlatformLeaves: List<Platform>
  get() = this.amperPlatforms.flatMap { it.leaves }

fun Platform.isInFamily(other: AmperModel.Fragment.Platform): Boolean {
  // True when this platform equals the other or is one of its ancestors.
  return other.amperPlatform.isDescendantOf(this) || other.amperPlatform == this
}

val AmperModel.Fragment.srcFiles: List<File>
  get() = this.sourcesUrls.map {
    VirtualFileUrlManagerUtil.toPath(it).toFile()
  }

val AmperModel.Module.srcFile: File?
  get() {
    // Returns null when the module has no source file URL.
    val path = this.sourceFileUrl?.let { VirtualFileUrlManagerUtil.toPath(it) } ?: return null
    return path.toFile()
  }

fun AmperModel.Fragment.withCompleteFragmentDependencies(
  model: AmperModel,
): Set<AmperModel.Fragment> = buildSet {
  // The fragment itself comes first, followed by everything it reaches transitively.
  add(this@withCompleteFragmentDependencies)
  addAll(completeFragmentDependencies(model))
}

fun AmperModel.Fragment.completeFragmentDependenciesLinks(
  model: AmperModel,
  linkPredicate: (AmperModel.Fragment.Link) -> Boolean = { true },
): Set<AmperModel.Fragment.Link> = buildSet {
  // The private overload writes straight into the set under construction.
  completeFragmentDependencies(model = model, linkPredicate = linkPredicate, result = this)
}

fun AmperModel.Fragment.completeFragmentDependencies(
  model: AmperModel,
  linkPredicate: (AmperModel.Fragment.Link) -> Boolean = { true },
): Set<AmperModel.Fragment> = completeFragmentDependenciesLinks(model, linkPredicate).mapNotNull { it.findTarget(model) }.toSet()

private fun AmperModel.Fragment.completeFragmentDependencies(
  model: AmperModel,
  linkPredicate: (AmperModel.Fragment.Link) -> Boolean,
  result: MutableSet<AmperModel.Fragment.Link>,
) {
  // The predicate applies at every depth, so a filtered-out link's subtree is walked only if it is
  // reached through another link.
  for (fragmentLink in fragmentDependencies.filter(linkPredicate)) {
    val frag = model.modules.firstOrNull {
      it.name == fragmentLink.targetModuleName
    }?.let {
      fragmentLink.findTarget(it)
    } ?: continue
    // Recursion happens only when the link is new; without this check, cyclic fragment
    // dependencies would recurse without end.
    if (result.add(fragmentLink)) {
      frag.completeFragmentDependencies(model, linkPredicate, result)
    }
  }
}


fun loadUserCacheRootOrReport(context: AmperSyncContext): AmperUserCacheRoot? {
  // On failure an error is reported with the failure's message plus a restart prompt, and null is
  // returned, so callers must handle a missing cache root.
  return when (val initializationResult = AmperUserCacheRoot.fromCurrentUserResult()) {
    is AmperUserCacheInitializationFailure -> {
      context.progressReporter.reportError(
        AmperBundle.message("sync.cache.initialization.failure"),
        "${initializationResult.defaultMessage} ${AmperBundle.message("sync.cache.initialization.failure.restart.ide.prompt")}",
        true
      )

      null
    }
    is AmperUserCacheRoot -> initializationResult
  }
}

fun ContentRootEntityBuilder.addSourceRoot(rootTypeId: SourceRootTypeId, url: VirtualFileUrl, generated: Boolean) {
  // The source root takes the content root's entitySource and links back to it through init.
  val sourceRootEntity = SourceRootEntity(
    url = url,
    rootTypeId = rootTypeId,
    entitySource = this.entitySource,
    init = {
      this.contentRoot = this@addSourceRoot
    }
  )

  this.sourceRoots += sourceRootEntity
  // Java source-root properties carrying the generated flag are attached, with the same entity
  // source as the source root.
  sourceRootEntity.javaSourceRoots +=
    JavaSourceRootPropertiesEntity(
      generated,
      "",
      entitySource = sourceRootEntity.entitySource,
      init = {
        this.sourceRoot = sourceRootEntity
      }
    )
}

internal fun BuildProblem.isPluginRelated(): Boolean {
  // Three cases count as plugin-related: a problem in a file named plugin.yaml, an id beginning
  // with "plugin.", or an unknown property whose element path starts at a top-level "plugins"
  // entry.
  if ((source as? FileBuildProblemSource)?.file?.name == "plugin.yaml") {
    return true
  }
  if (buildProblemId.startsWith("plugin.")) {
    return true
  }
  if (buildProblemId == "unknown.property") {
    // Sources other than PSI ones, or a missing PSI element, give false.
    val psiSource = source as? PsiBuildProblemSource ?: return false
    val psiElement = psiSource.psiElement ?: return false
    val firstPathEntry = buildAmperElementPath(psiElement).firstOrNull()
    if (firstPathEntry is AmperElementPathStep.ObjectItem && firstPathEntry.name == "plugins") {
      return true
    }
  }
  return false
}

/**
 * @return the common ancestor of [file1] and [file2], or `null` if they're not on the same tree/filesystem.
 */
fun getCommonAncestor(file1: VirtualFileUrl, file2: VirtualFileUrl): VirtualFileUrl? {
  if (file1.url == file2.url) return file1

  // Collects the URLs of file1 and every one of its parents. File2's chain is then walked upward,
  // and the first URL found in that set is the deepest common ancestor: /a/b/c and /a/d give /a.
  val ancestors = mutableSetOf<String>()
  var ancestor: VirtualFileUrl? = file1
  while (ancestor != null) {
    ancestors.add(ancestor.url)
    ancestor = ancestor.parent
  }

  ancestor = file2
  while (ancestor != null) {
    if (ancestor.url in ancestors) return ancestor

    ancestor = ancestor.parent
  }

  // Reached only when the two chains share no URL, as happens with different roots.
  return null
}

/*
 * Converts Amper resolver Maven dependencies into IntelliJ MavenCoordinates and maps a direct
 * fragment dependency node back to its Fragment in a Model. resolveFragment takes the module name
 * from the node's ModuleDependencyNode parent, looks the module up through resolveModule, then
 * picks the fragment by name. Each failed lookup logs through LOG.error and returns null instead
 * of throwing.
 */
package com.intellij.amper.project.sync

import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.amper.dependency.resolution.MavenDependency
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.dependency.resolution.group
import org.jetbrains.amper.dependency.resolution.module
import org.jetbrains.amper.dependency.resolution.orUnspecified
import org.jetbrains.amper.dependency.resolution.version
import org.jetbrains.amper.frontend.AmperModule
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.dr.resolver.DirectFragmentDependencyNode
import org.jetbrains.amper.frontend.dr.resolver.ModuleDependencyNode

private val LOG = Logger.getInstance("com.intellij.amper.project.sync.dependencyUtils.kt")

/**
 * Delegates to the MavenDependency overload, passing the source set through unchanged.
 */
fun MavenDependencyNode.mavenCoordinates(kmpSourceSet: String? = null): MavenCoordinates =
  dependency.mavenCoordinates(kmpSourceSet)

fun MavenDependency.mavenCoordinates(kmpSourceSet: String? = null): MavenCoordinates {
  val groupId: String = group
  // A non-null source set is appended to the artifact id after a colon, e.g. module "core" with source set
  // "tests" gives "core:tests".
  val artifactId: String = if (kmpSourceSet == null) module else "$module:$kmpSourceSet"
  // A missing version becomes orUnspecified, and a null packaging falls back to "jar".
  val version: String = version.orUnspecified
  val packaging: String = packaging ?: "jar"
  return MavenCoordinates(groupId, artifactId, version, packaging = packaging)
}

/**
 * Carries only group, artifact id and version; no packaging or source set is passed.
 */
fun org.jetbrains.amper.dependency.resolution.MavenCoordinates.toIJMavenCoordinates() = com.intellij.java.library.MavenCoordinates(groupId, artifactId, version.orUnspecified)

fun DirectFragmentDependencyNode.resolveFragment(model: Model): Fragment? {
  // singleOrNull gives null both when no parent is a ModuleDependencyNode and when several are, so
  // both cases reach the error branch.
  val moduleName = parents.filterIsInstance<ModuleDependencyNode>().singleOrNull()?.moduleName
  if (moduleName == null) {
    LOG.error("Module dependency node $this doesn't have the only parent of expected type ${ModuleDependencyNode::class.simpleName}, " +
              "actual parents types are " +
              parents.map { it::class.simpleName }.toSet())
    return null
  }
  // resolveModule logs its own error, so a miss here returns null without logging again.
  val module = model.resolveModule(moduleName) ?: return null

  // Duplicate fragment names also yield null and are reported as not found.
  val fragment = module.fragments.singleOrNull {
    it.name == fragmentName
  }
  if (fragment == null) {
    LOG.error("Fragment $fragmentName is not found in the module $moduleName, " +
              "existing fragments are ${module.fragments.joinToString(transform = { it.name})}")
    return null
  }

  return fragment
}

fun Model.resolveModule(moduleName: String): AmperModule? {
  // Matches on userReadableName; no match and several matches both log every module name and
  // return null.
  val module = this.modules.singleOrNull { it.userReadableName == moduleName }
  if (module == null) {
    LOG.error("Module $moduleName is not found in the model, " +
              "existing modules are ${modules.joinToString(transform = { it.userReadableName })}")
    return null
  }
  return module
}

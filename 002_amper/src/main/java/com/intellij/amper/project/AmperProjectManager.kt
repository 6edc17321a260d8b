/*
 * Stores, per project and persisted in amper.xml, whether the project is linked as Amper and its
 * root path, and publishes the flag as a StateFlow. link and unlink change both values under one
 * lock. unlink also removes auto-import tracking, while link marks the project as new so the
 * tracker's first reload request is skipped. Reading projectRoot falls back to the project base
 * path when no root is stored.
 */
package com.intellij.amper.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.util.PathUtil
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Service(Service.Level.PROJECT)
@State(
  name = "AmperProjectManager",
  storages = [Storage("amper.xml")]
)
class AmperProjectManager(val project: Project) :
  SimplePersistentStateComponent<AmperProjectManager.State>(AmperProjectManager.State()),
  Disposable.Default {

  /**
   * Seeded from the initial state; loadState and the private setter keep it equal to
   * state.isAmperProject.
   */
  private val isAmperProjectMutable = MutableStateFlow(state.isAmperProject)
  val isAmperProjectFlow: StateFlow<Boolean> = isAmperProjectMutable.asStateFlow()

  private val lock = Any()

  val projectRoot: Path
    get() = synchronized(lock) {
      // The stored root wins; if it is null or cannot be turned into a path, the base path is used
      // instead.
      state.projectRoot?.toNioPathOrNull()
        ?: findFallbackProjectRoot()
    }

  var isAmperProject: Boolean
    get() = isAmperProjectFlow.value
    private set(value) {
      state.isAmperProject = value
      isAmperProjectMutable.value = value
    }

  private fun findFallbackProjectRoot(): Path {
    // Throws when the project has no base path, and the message records whether it is the default
    // project.
    return Paths.get(project.basePath ?: error("Project base path is null. default = ${project.isDefault}"))
  }

  fun link(projectRoot: Path) = synchronized(lock) {
    // Linking an already linked project does nothing, so the first root is kept.
    if (isAmperProject) return@synchronized
    project.markAsNew()
    // Stored in system-independent form, the same form unlink converts its argument to before
    // comparing.
    state.projectRoot = PathUtil.toSystemIndependentName(projectRoot.toString())
    isAmperProject = true
  }

  fun unlink(projectRoot: String) = synchronized(lock) {
    if (!isAmperProject) return@synchronized

    // Only the currently linked root can be unlinked
    if (PathUtil.toSystemIndependentName(projectRoot) != state.projectRoot) return@synchronized

    // The root is cleared and tracking stopped before the flag turns false, which is what
    // collectors observe.
    state.projectRoot = null
    AmperProjectAware.stopTrackingChanges(project)
    isAmperProject = false
  }

  override fun loadState(state: State) {
    super.loadState(state)
    // Goes through the setter so collectors of isAmperProjectFlow receive the loaded value.
    isAmperProject = state.isAmperProject
  }

  class State : BaseState() {
    var isAmperProject: Boolean by property(false)
    var projectRoot: String? by string()
  }

  companion object {
    fun getInstance(project: Project): AmperProjectManager {
      return project.service<AmperProjectManager>()
    }
  }
}

/**
 * The startup activity in AmperProjectAware collects this flow to decide when to register
 * tracking.
 */
fun Project.isAmperProject(): StateFlow<Boolean> {
  return AmperProjectManager.getInstance(this).isAmperProjectFlow
}

/**
 * True when the project is linked as a standalone Amper project (not a Gradle-based one).
 */
val Project.isStandaloneAmperProject: Boolean
  get() = AmperProjectManager.getInstance(this).isAmperProject

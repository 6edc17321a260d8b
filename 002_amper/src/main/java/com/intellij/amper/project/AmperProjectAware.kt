/*
 * Connects Amper projects to the IDE's external-system auto-import tracker. A startup activity
 * waits for the project's Amper flag, then registers and activates an AmperProjectAware. That
 * object names the files to watch, passes sync start and finish events from the message bus to the
 * tracker's listener, and turns reload requests into scheduled syncs. A per-project
 * NewProjectTracker flag is set by markAsNew and cleared by the next reload request, so the first
 * reload after linking is skipped. If the project root no longer opens as an Amper project,
 * tracking is removed.
 */
package com.intellij.amper.project

import com.intellij.amper.AmperConstants
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncManager
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectAware
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectId
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectListener
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectReloadContext
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemRefreshStatus
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.workspaceModel.ide.toPath
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Sets the flag that checkNewAndReset reads; AmperProjectManager.link calls this so the tracker's
 * next reload request is dropped.
 */
fun Project.markAsNew() {
  AmperProjectAware.NewProjectTracker.getInstance(this).isNew.set(true)
}

// we need to remember the first time we got reloadProject request
// to skip a useless sync on that stage
private fun Project.checkNewAndReset(): Boolean {
  // getAndSet makes the skip one-shot: the first call after markAsNew returns true and clears the
  // flag, and later calls return false until the project is marked again.
  return AmperProjectAware.NewProjectTracker.getInstance(this).isNew.getAndSet(false)
}

class AmperProjectAware(val project: Project) : ExternalSystemProjectAware {

  /**
   * Built the same way as in getProjectId, so stopTrackingChanges removes exactly this
   * registration.
   */
  override val projectId: ExternalSystemProjectId = getProjectId(project)

  override val settingsFiles: Set<String>
    get() {
      // Until a synced model exists, nothing is watched, not even the project-level files.
      val model = project.syncedAmperModel ?: return emptySet()
      val moduleFiles = model.modules.mapNotNull { module ->
        module.sourceFileUrl?.toPath()?.toString()
      }
      val projectPath = AmperProjectManager.getInstance(project).projectRoot
      // Both project file names are listed whether or not they exist, so creating either one is
      // also noticed.
      val projectFiles = listOf(
        projectPath.resolve("project.yaml").toString(),
        projectPath.resolve("project.amper").toString()
      )
      return (moduleFiles + projectFiles).toSet()
    }

  override fun subscribe(listener: ExternalSystemProjectListener, parentDisposable: Disposable) {
    // The subscription lasts until parentDisposable is disposed, which ends the forwarding.
    val connection = project.messageBus.connect(parentDisposable)
    connection.subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
      override fun syncStarted(task: AmperSyncTaskDescriptor) {
        listener.onProjectReloadStart()
      }

      override fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) {
        // Maps each sync result onto the tracker's matching refresh status; CANCELLED becomes
        // CANCEL.
        val status = when (result) {
          AmperSyncResult.SUCCESS -> ExternalSystemRefreshStatus.SUCCESS
          AmperSyncResult.FAILURE -> ExternalSystemRefreshStatus.FAILURE
          AmperSyncResult.CANCELLED -> ExternalSystemRefreshStatus.CANCEL
        }
        listener.onProjectReloadFinish(status)
      }
    })
  }

  override fun reloadProject(context: ExternalSystemProjectReloadContext) {
    if (project.checkNewAndReset()) {
      // this check is needed to avoid the first redundant sync request
      // e.g. for the newly open project
      return
    }
    val processor = AmperOpenProjectProcessor()
    val projectPath = AmperProjectManager.getInstance(project).projectRoot
    val projectDir = LocalFileSystem.getInstance().findFileByNioFile(projectPath)
    // A root directory that cannot be found is treated the same as one the processor rejects.
    if (projectDir == null || !processor.canOpenProject(projectDir)) {
      // Not Amper anymore, most likely, Gradle is somewhere behind
      LOG.warn("This is not a standalone Amper project, most likely, Gradle-based. Stop tracking changes")
      // Removes this aware from the tracker, so later file changes produce no more reload
      // requests.
      stopTrackingChanges(project)
      return
    }
    // The descriptor carries whether this reload was explicitly requested, taken from the
    // tracker's context.
    val syncTask = AmperSyncTaskDescriptor(projectPath, context.isExplicitReload)
    AmperSyncManager.getInstance(project).scheduleSync(syncTask)
  }

  override val smartProjectReloadDelay: Duration
    get() = 0.seconds

  companion object {
    private fun getProjectId(project: Project): ExternalSystemProjectId {
      return ExternalSystemProjectId(AmperConstants.systemId, project.name)
    }

    fun stopTrackingChanges(project: Project) {
      val projectTracker = ExternalSystemProjectTracker.getInstance(project)
      projectTracker.remove(getProjectId(project))
    }
  }

  @Service(Service.Level.PROJECT)
  class NewProjectTracker {

    /**
     * Starts false; only markAsNew sets it and only checkNewAndReset clears it.
     */
    val isNew: AtomicBoolean = AtomicBoolean(false)

    companion object {
      fun getInstance(project: Project): NewProjectTracker {
        return project.service<NewProjectTracker>()
      }
    }
  }

  internal class StartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
      // In unit-test mode no tracking is registered automatically.
      if (ApplicationManager.getApplication().isUnitTestMode) return

      // Collecting a StateFlow never completes, so this keeps running; the initial false is
      // ignored, and every switch to true registers a fresh AmperProjectAware, for example after
      // unlink and then link again.
      project.isAmperProject().collect { isAmperProject ->
        if (isAmperProject) {
          val projectAware = AmperProjectAware(project)

          val projectTracker = ExternalSystemProjectTracker.getInstance(project)
          // AmperProjectManager is passed as the parent disposable for this registration.
          projectTracker.register(projectAware, AmperProjectManager.getInstance(project))
          projectTracker.activate(projectAware.projectId)
        }
      }
    }
  }
}

internal val LOG = logger<AmperProjectAware>()

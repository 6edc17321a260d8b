// Stand-in for the IDE host's external-system auto-import: projects register what they watch and
// how they reload; the tracker asks them to reload and keeps their last refresh status.
package com.intellij.openapi.externalSystem.autoimport

import com.intellij.openapi.Disposable
import com.intellij.openapi.Disposer
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

data class ExternalSystemProjectId(val systemId: ProjectSystemId, val externalProjectPath: String)

enum class ExternalSystemRefreshStatus { SUCCESS, FAILURE, CANCEL }

interface ExternalSystemProjectListener {
    fun onProjectReloadStart() {}
    fun onProjectReloadFinish(status: ExternalSystemRefreshStatus) {}
    fun onSettingsFilesListChange() {}
}

interface ExternalSystemProjectReloadContext {
    val isExplicitReload: Boolean
    val hasUndefinedModifications: Boolean
}

interface ExternalSystemProjectAware {
    val projectId: ExternalSystemProjectId
    val settingsFiles: Set<String>
    fun subscribe(listener: ExternalSystemProjectListener, parentDisposable: Disposable)
    fun reloadProject(context: ExternalSystemProjectReloadContext)
    val smartProjectReloadDelay: Duration? get() = null
}

class ExternalSystemProjectTracker(private val project: Project) {
    private inner class Tracked(val aware: ExternalSystemProjectAware, val disposable: Disposable) : ExternalSystemProjectListener {
        @Volatile var active = false
        @Volatile var status: ExternalSystemRefreshStatus? = null
        override fun onProjectReloadFinish(status: ExternalSystemRefreshStatus) { this.status = status }
    }

    private val tracked = ConcurrentHashMap<ExternalSystemProjectId, Tracked>()

    fun register(projectAware: ExternalSystemProjectAware, parentDisposable: Disposable) {
        val disposable = Disposer.newDisposable(projectAware.projectId.toString())
        Disposer.register(parentDisposable, disposable)
        Disposer.register(disposable) { tracked.remove(projectAware.projectId) }
        val entry = Tracked(projectAware, disposable)
        projectAware.subscribe(entry, disposable)
        tracked[projectAware.projectId] = entry
    }

    /** Starts tracking; a project that was never loaded is reloaded at once. */
    fun activate(id: ExternalSystemProjectId) {
        val entry = tracked[id] ?: return
        entry.active = true
        if (entry.status == null) reload(entry, explicit = false)
    }

    fun remove(id: ExternalSystemProjectId) {
        tracked[id]?.let { Disposer.dispose(it.disposable) }
    }

    fun markDirty(id: ExternalSystemProjectId) {
        tracked[id]?.status = null
    }

    fun scheduleProjectRefresh() = tracked.values.filter { it.active }.forEach { reload(it, explicit = true) }

    fun getStatus(id: ExternalSystemProjectId): ExternalSystemRefreshStatus? = tracked[id]?.status

    private fun reload(entry: Tracked, explicit: Boolean) = entry.aware.reloadProject(object : ExternalSystemProjectReloadContext {
        override val isExplicitReload = explicit
        override val hasUndefinedModifications = false
    })

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ExternalSystemProjectTracker = project.service()
    }
}

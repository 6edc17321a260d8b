// Stand-in for the IDE host's external-system auto-import: projects register what they watch and
// how they reload; the tracker asks them to reload, again when their settings files change on
// disk, and keeps their last refresh status.
package com.intellij.openapi.externalSystem.autoimport

import com.intellij.openapi.Disposable
import com.intellij.openapi.Disposer
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

data class ExternalSystemProjectId(val systemId: ProjectSystemId, val externalProjectPath: String)

enum class ExternalSystemRefreshStatus { SUCCESS, FAILURE, CANCEL }

interface ExternalSystemProjectListener {
    fun onProjectReloadStart() {}
    fun onProjectReloadFinish(status: ExternalSystemRefreshStatus) {}
}

interface ExternalSystemProjectReloadContext {
    val isExplicitReload: Boolean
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
        /** Content hashes of the settings files as last seen, by path; null for a missing file. */
        private val stamps = HashMap<String, Int?>()

        override fun onProjectReloadFinish(status: ExternalSystemRefreshStatus) { this.status = status; record(all = true) }

        /** Remembers the settings files' contents; unless [all], only of files not seen before. */
        fun record(all: Boolean) = synchronized(stamps) { for (f in aware.settingsFiles) if (all || f !in stamps) stamps[f] = stamp(f) }

        fun changed() = synchronized(stamps) { aware.settingsFiles.any { it in stamps && stamps[it] != stamp(it) } }

        private fun stamp(path: String) = Path.of(path).takeIf(Files::isRegularFile)?.let { Files.readAllBytes(it).contentHashCode() }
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
        entry.record(all = false)
        if (entry.status == null) reload(entry, explicit = false)
    }

    fun remove(id: ExternalSystemProjectId) {
        tracked[id]?.let { Disposer.dispose(it.disposable) }
    }

    fun scheduleProjectRefresh() = tracked.values.filter { it.active }.forEach { reload(it, explicit = true) }

    /** Reloads each active project whose settings files changed since it was last reloaded. */
    fun scheduleChangeProcessing() = tracked.values.filter { it.active }.forEach {
        if (it.changed()) reload(it, explicit = false) else it.record(all = false)
    }

    fun isTracked(id: ExternalSystemProjectId): Boolean = tracked.containsKey(id)

    fun getStatus(id: ExternalSystemProjectId): ExternalSystemRefreshStatus? = tracked[id]?.status

    private fun reload(entry: Tracked, explicit: Boolean) = entry.aware.reloadProject(object : ExternalSystemProjectReloadContext {
        override val isExplicitReload = explicit
    })

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ExternalSystemProjectTracker = project.service()
    }
}

package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.workspace.storage.MutableEntityStorage
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
internal class AmperSyncManager(val project: Project, val coroutineScope: CoroutineScope) {

    /**
     * replay = 1 keeps the latest request, so the collector launched in init still receives a
     * request emitted before it subscribed.
     */
    private val syncRequests = MutableSharedFlow<AmperSyncTaskDescriptor>(replay = 1)

    init {
        coroutineScope.launch(Dispatchers.Default) {
            // collectLatest cancels a running sync when a newer request arrives
            syncRequests.collectLatest { doSyncCatching(it) }
        }
    }

    fun scheduleSync(task: AmperSyncTaskDescriptor) {
        syncRequests.tryEmit(task)
    }

    private suspend fun doSyncCatching(task: AmperSyncTaskDescriptor) {
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)
        val session = AmperSyncSession(project, task)
        LOG.debug("Starting Amper sync (session = $session)")
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncStarted(task)

        val (result: AmperSyncResult, syncTime: Duration) = measureTimedValue {
            doSync(task, session)
        }

        LOG.debug("Amper sync finished (id = $session) in $syncTime with $result")

        // Launched in the service scope rather than inside collectLatest, so a newer request
        // cancelling this sync does not cancel the finished notification.
        coroutineScope.launch {
            notifySyncFinished(task, result)
        }
    }

    private suspend fun doSync(task: AmperSyncTaskDescriptor, session: AmperSyncSession): AmperSyncResult {
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)
        val syncProgress = session.syncProgress
        try {
            withBackgroundProgress(project, AmperBundle.message("sync.project.modal.progress.title")) {
                // Unsaved editor changes are written first so the sync reads current file contents
                // from disk.
                saveAllDocuments()
                // A fresh storage per run collects only the entities this sync produces.
                val storage = MutableEntityStorage.create()
                reportProgress { progressReporter ->
                    performRemainingSyncStages(this, session, task, storage, progressReporter)
                }
            }
        } catch (e: ProcessCanceledException) {
            // Skips finishAndReportResult; the finally block still ends the session.
            return AmperSyncResult.CANCELLED
        } catch (e: CancellationException) {
            // A newer request cancelled this sync through collectLatest.
            return AmperSyncResult.CANCELLED
        } catch (t: Throwable) {
            LOG.warn(t)
            syncProgress.reportException(t)
            syncProgress.recordFatalError(t.message ?: t::class.java.simpleName)
        } finally {
            session.syncFinished()
        }
        // Errors recorded by the stages, not only thrown ones, turn the result into FAILURE.
        return if (syncProgress.finishAndReportResult()) {
            AmperSyncResult.SUCCESS
        } else {
            AmperSyncResult.FAILURE
        }
    }

    private suspend fun performRemainingSyncStages(
        scope: CoroutineScope,
        session: AmperSyncSession,
        task: AmperSyncTaskDescriptor,
        storage: MutableEntityStorage,
        progressReporter: ProgressReporter
    ) {
        scope.ensureActive()

        session.amperSyncSpan("Project structure") {
            projectStructureStage(task, storage, progressReporter)
        }
        // Checked between stages so a cancelled sync stops before starting the next one.
        scope.ensureActive()

        session.amperSyncSpan("Local dependencies") {
            localDependenciesStage(task, storage, progressReporter)
        }
        scope.ensureActive()

        session.amperSyncSpan("External dependencies") {
            externalDependenciesStage(task, storage, progressReporter)
        }

        if (!task.applyIncrementally) {
            project.workspaceModel.update("Amper sync") {
                // Only entities whose source is AmperEntitySource are replaced; this happens
                // before post configuration runs.
                it.replaceBySource({ it is AmperEntitySource }, storage)
            }
        }

        scope.ensureActive()

        session.amperSyncSpan("Post configuration") {
            postConfigurationStage(task, storage, progressReporter)
        }

        val amperProjectManager = AmperProjectManager.getInstance(project)
        // Linking happens only the first time, when the project is not yet an Amper project.
        if (!amperProjectManager.isAmperProject()) {
            amperProjectManager.link(task.projectRoot)
        }
        // Makes files created or changed during the sync visible to the IDE.
        VirtualFileManager.getInstance().asyncRefresh()
    }

    /**
     * Saves all unsaved documents on the EDT.
     */
    private suspend fun saveAllDocuments() {
        withContext(Dispatchers.EDT) {
            saveAllDocumentsInEdt()
        }
    }

    companion object {
        private val LOG = Logger.getInstance(AmperSyncManager::class.java)

        fun getInstance(project: Project): AmperSyncManager = project.service<AmperSyncManager>()
    }
}

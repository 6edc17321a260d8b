package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperProgressReporter
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.util.concurrency.annotations.RequiresEdt
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.measureTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeAsFlow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
internal class AmperSyncManager(val project: Project, coroutineScope: CoroutineScope) {

    // serializes scheduling of sync tasks
    private val syncMutex = Mutex()
    private val syncCounter = AtomicInteger(0)

    /**
     * The channel is unlimited, so send never suspends while syncMutex is held.
     */
    private val syncRequests = Channel<AmperSyncTask>(Channel.UNLIMITED)

    private val syncResults = MutableSharedFlow<AmperSyncTaskResult>()

    var syncInProgress: Boolean = false
        private set

    private data class AmperSyncTask(val descriptor: AmperSyncTaskDescriptor, val index: Int)

    private sealed interface AmperSyncTaskResult {
        val task: AmperSyncTaskDescriptor

        data class Finished(
            override val task: AmperSyncTaskDescriptor,
            val index: Int,
            val result: AmperSyncResult,
        ) : AmperSyncTaskResult

        data class Superseded(
            override val task: AmperSyncTaskDescriptor,
        ) : AmperSyncTaskResult
    }

    init {
        coroutineScope.launch {
            // collectLatest cancels the running doSyncCatching as soon as a newer request arrives,
            // so only the latest request runs to completion and earlier ones end as superseded.
            syncRequests.consumeAsFlow().collectLatest {
                doSyncCatching(it)
            }
        }
    }

    /**
     * Schedules a new sync task, blocking EDT with a modal progress.
     *
     * The function locks the [syncMutex] to serialize scheduling the task.
     */
    @RequiresEdt
    fun scheduleSyncWithModal(task: AmperSyncTaskDescriptor) {
        runWithModalProgressBlocking(project, AmperBundle.message("sync.scheduling.modal.title")) {
            scheduleSync(task)
        }
    }

    /**
     * Schedules a new sync task.
     *
     * The function locks the [syncMutex] to serialize scheduling the task.
     */
    suspend fun scheduleSync(task: AmperSyncTaskDescriptor): Unit = syncMutex.withLock {
        // Indices are taken under the mutex, so their order matches the order in which tasks enter
        // the channel.
        val index = syncCounter.getAndIncrement()
        syncRequests.send(AmperSyncTask(task, index))
    }

    suspend fun sync(task: AmperSyncTaskDescriptor): AmperSyncResult = coroutineScope {
        val result = syncMutex.withLock {
            val index = syncCounter.getAndIncrement()
            // syncResults has no replay, so a result emitted before this collector subscribes is
            // never seen by it. The collector is therefore started before the task is sent.
            val deferred = async {
                // Only a Finished result carries an index. Matching on it picks out this caller's
                // task among concurrent requests.
                syncResults.first { it is AmperSyncTaskResult.Finished && it.index == index }
            }
            syncRequests.send(AmperSyncTask(task, index))
            deferred
        }
        (result.await() as AmperSyncTaskResult.Finished).result
    }

    private suspend fun doSyncCatching(syncTask: AmperSyncTask) {
        // Sync work must run off the EDT.
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)

        val syncSession = AmperSyncSession(project, syncTask.descriptor)
        val progressReporter = AmperProgressReporterFactory.getInstance().createProgressReporter(project, syncTask.descriptor.projectRoot, syncTask.descriptor.explicitReload)
        LOG.debug("Starting Amper sync (session = $syncSession)")
        // This flag is read without synchronization and is set on every start, including one that
        // replaces a superseded run.
        syncInProgress = true
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncStarted(syncTask.descriptor)
        val syncTime = measureTime {
            doSync(syncTask, syncSession, progressReporter)
        }
        syncInProgress = false
        LOG.debug("Amper sync finished (id = $syncSession) in $syncTime")
    }

    private suspend fun doSync(syncTask: AmperSyncTask, syncSession: AmperSyncSession, progressReporter: AmperProgressReporter) {
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)

        try {
            progressReporter.reportStart()
            withBackgroundProgress(project, AmperBundle.message("sync.project.modal.progress.title")) {
                reportProgress { reporter ->
                    performSyncStages(syncSession, syncTask.descriptor, reporter, progressReporter)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) {
                progressReporter.cancel()
                // If this coroutine is still active, the cancellation came from inside the sync,
                // such as the progress being cancelled, so it is reported as CANCELLED and
                // swallowed. If it is no longer active, collectLatest cancelled it for a newer
                // request, so Superseded is emitted and the exception is rethrown.
                if (currentCoroutineContext().isActive) {
                    LOG.debug("Amper sync canceled (id = $syncSession)")
                    notifySyncTaskEnded(AmperSyncTaskResult.Finished(syncTask.descriptor, syncTask.index, AmperSyncResult.CANCELLED))
                    return
                } else {
                    LOG.debug("Amper sync superseded by a new request (id = $syncSession)")
                    notifySyncTaskEnded(AmperSyncTaskResult.Superseded(syncTask.descriptor))
                    throw t
                }
            } else {
                LOG.warn(t)
                // Falls back to the class name when the throwable has no message.
                progressReporter.reportError(t.message ?: t.javaClass.simpleName!!, isFatal = true, printException = t)
            }
        } finally {
            // Runs on every path, including supersede, where the exception is rethrown.
            syncSession.syncFinished()
        }

        // Reached after a normal run or after a non-cancellation error has been reported as fatal
        // above.
        val success = progressReporter.finishAndReportResult()
        val syncResult = if (success) AmperSyncResult.SUCCESS else AmperSyncResult.FAILURE
        notifySyncTaskEnded(AmperSyncTaskResult.Finished(syncTask.descriptor, syncTask.index, syncResult))
    }

    private suspend fun CoroutineScope.performSyncStages(
        session: AmperSyncSession,
        syncTask: AmperSyncTaskDescriptor,
        progressReporter: ProgressReporter,
        amperProgressReporter: AmperProgressReporter,
    ) {
        val entityStorage = MutableEntityStorage.create()
        for (stage in AmperSyncStage.entries) {
            ensureActive()

            // PREVIEW is not run through performSyncStage. It is skipped entirely unless the
            // descriptor asks for it, and a failed preview ends the sync before any other stage.
            if (stage == AmperSyncStage.PREVIEW) {
                if (syncTask.withPreviewStage) {
                    val previewCompleted = preview(project, syncTask, progressReporter, amperProgressReporter, session)
                    // Stop the sync if the preview has failed
                    if (!previewCompleted) return
                }
                continue
            }

            // Each stage gets its own span, ended on success, cancellation and failure alike.
            // Failures also mark the span as ERROR.
            val span = session.tracer.spanBuilder("Amper Sync: " + stage.name).startSpan()
            val stageFinishedSuccessfully = try {
                // Makes the span current for everything the stage does, so nested spans attach to
                // it.
                withContext(EmptyCoroutineContext + Context.current().with(span).asContextElement()) {
                    val label = amperProgressReporter.reportStageStarted(stage)
                    session.performSyncStage(span, stage, syncTask, entityStorage, progressReporter, amperProgressReporter)
                    if (checkValid(entityStorage, stage)) {
                        amperProgressReporter.reportStageFinished(stage, label, AmperSyncResult.SUCCESS, null)
                        true
                    } else {
                        amperProgressReporter.reportStageFinished(stage, label, AmperSyncResult.FAILURE, null)
                        span.setStatus(StatusCode.ERROR, "Invalid entity storage")
                        false
                    }
                }
            } catch (ce: CancellationException) {
                span.end()
                throw ce
            } catch (t: Throwable) {
                span.setStatus(StatusCode.ERROR)
                span.end()
                throw t
            }
            span.end()
            // An invalid storage stops the remaining stages and skips post-configuration.
            if (!stageFinishedSuccessfully) return
        }
        amperProgressReporter.withChildProgress(AmperBundle.message("sync.stage.post.configuration.name")) {
            postConfigurationStage(
                progressReporter = progressReporter,
                syncSession = session,
            )
        }
    }

    private fun checkValid(storage: EntityStorage, stage: AmperSyncStage): Boolean {
        if (stage == AmperSyncStage.READ_MODEL) {
            // READ_MODEL counts as valid only if it produced at least one AmperModelEntity. Every
            // other stage always passes.
            return storage.entities(AmperModelEntity::class.java).firstOrNull() != null
        }
        return true
    }

    /**
     * Saves all unsaved documents to ensure that the latest user changes are written to files before syncing.
     */
    private suspend fun saveAllDocuments() {
        withContext(Dispatchers.EDT) {
            FileDocumentManager.getInstance().saveAllDocuments()
        }
    }

    private suspend fun notifySyncTaskEnded(taskResult: AmperSyncTaskResult) {
        // Callers waiting in sync() are released before the message-bus listeners run.
        syncResults.emit(taskResult)

        val (task, result) = when (taskResult) {
            is AmperSyncTaskResult.Finished -> taskResult.task to taskResult.result
            is AmperSyncTaskResult.Superseded -> taskResult.task to AmperSyncResult.CANCELLED
        }

        // syncFinishedSuccessfully is published before syncFinished, and only for SUCCESS.
        if (result == AmperSyncResult.SUCCESS) {
            project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinishedSuccessfully(task)
        }

        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinished(task, result)
    }

    companion object {
        private val LOG = Logger.getInstance(AmperSyncManager::class.java)

        fun getInstance(project: Project) = project.service<AmperSyncManager>()
    }
}

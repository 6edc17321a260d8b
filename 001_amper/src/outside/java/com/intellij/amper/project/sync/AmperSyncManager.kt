package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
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
import com.intellij.platform.util.progress.reportProgressScope
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.util.concurrency.annotations.RequiresEdt
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.measureTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages project sync requests: scheduling and cancellation.
 */
@Service(Service.Level.PROJECT)
class AmperSyncManager(
    val project: Project,
    coroutineScope: CoroutineScope,
) {
    /**
     * Guards the synchronization requests, so every request is assigned a unique index in the order
     * it is queued.
     */
    private val syncMutex = Mutex()
    private val syncCounter = AtomicInteger(0)

    /**
     * UNLIMITED capacity means send never suspends, so the mutex is never held waiting for the
     * consumer.
     */
    private val syncRequests = Channel<AmperSyncTask>(Channel.UNLIMITED)

    private data class AmperSyncTask(
        val descriptor: AmperSyncTaskDescriptor,
        val index: Int,
    )

    private val syncResults = MutableSharedFlow<AmperSyncTaskResult>()

    /**
     * Initialize the collection of the sync requests.
     */
    init {
        // collectLatest cancels the still-running doSyncCatching as soon as a newer request
        // arrives. This is how a new request supersedes an older sync; only the latest request
        // runs to completion.
        coroutineScope.launch {
            syncRequests
                .consumeAsFlow()
                .collectLatest { syncTask ->
                    doSyncCatching(syncTask)
                }
        }
    }

    /**
     * Schedule a sync of the project under a modal progress.
     */
    @RequiresEdt
    fun scheduleSyncWithModal(task: AmperSyncTaskDescriptor) = runWithModalProgressBlocking(project, AmperBundle.message("sync.scheduling.modal.title")) {
        // The modal progress covers only queueing the request, not the sync itself.
        scheduleSync(task)
    }

    /**
     * Schedule a sync of the project.
     */
    suspend fun scheduleSync(task: AmperSyncTaskDescriptor) = syncMutex.withLock {
        syncRequests.send(AmperSyncTask(task, syncCounter.getAndIncrement()))
    }

    /**
     * Schedule a sync of the project and wait until it finishes.
     */
    suspend fun sync(task: AmperSyncTaskDescriptor): AmperSyncResult {
        return coroutineScope {
            // Taking the index and sending under the same lock keeps indices in the channel in
            // increasing order, matching the order of the requests.
            val syncAwait = syncMutex.withLock {
                val syncIndex = syncCounter.getAndIncrement()
                // The waiter is started undispatched, so it subscribes before the request is queued.
                // syncResults has no replay, so a result emitted before a collector subscribes would be lost.
                async(start = CoroutineStart.UNDISPATCHED) {
                    // Only a result with this request's own index completes the wait.
                    syncResults.first { it.index == syncIndex }
                }.also {
                    syncRequests.send(AmperSyncTask(task, syncIndex))
                }
            }

            // Take finished sync result
            val result = syncAwait.await()

            // A request superseded by a newer one ends as cancelled.
            (result as? AmperSyncTaskResult.Finished)?.result ?: AmperSyncResult.CANCELLED
        }
    }

    private suspend fun doSyncCatching(syncTask: AmperSyncTask) {
        // Syncing must not run on the EDT; the collector coroutine is expected to be off the
        // dispatch thread.
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)

        val session = AmperSyncSession(project, syncTask.descriptor)
        LOG.debug("Starting Amper sync (session = $session)")
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncStarted(syncTask.descriptor)

        val syncTime = measureTime {
            doSync(syncTask, session)
        }

        LOG.debug("Amper sync finished (id = $session) in $syncTime")
    }

    private suspend fun doSync(syncTask: AmperSyncTask, session: AmperSyncSession) {
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)

        val syncProgress = session.progressReporter
        try {
            withBackgroundProgress(
                project = project,
                title = AmperBundle.message("sync.project.modal.progress.title"),
            ) {
                reportProgressScope { reporter ->
                    performSyncStages(session, syncTask.descriptor, reporter)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) {
                syncProgress.cancel()

                // A CancellationException while this coroutine is still active means the sync work
                // itself was cancelled. An inactive coroutine means collectLatest cancelled it for
                // a newer request.
                if (currentCoroutineContext().isActive) {
                    // This coroutine is still active, so the sync itself was cancelled
                    LOG.debug("Amper sync canceled (id = $session)")
                    notifySyncTaskEnded(
                        AmperSyncTaskResult.Finished(
                            syncTask.descriptor,
                            syncTask.index,
                            AmperSyncResult.CANCELLED
                        )
                    )
                    return
                } else {
                    // This coroutine was cancelled by a newer sync request, finish the current sync as superseded
                    LOG.debug("Amper sync superseded by a new request (id = $session)")
                    notifySyncTaskEnded(AmperSyncTaskResult.Superseded(syncTask.descriptor, syncTask.index))
                    // Rethrow to keep the up-chain behaviour
                    throw t
                }
            } else {
                LOG.warn(t)
                // Falls back to the class name when the exception has no message.
                val message = t.message ?: t.javaClass.simpleName
                syncProgress.reportError(message, isFatal = true)
                syncProgress.reportException(t)
            }
        } finally {
            // Runs on every path, including the rethrow for a superseded sync.
            session.syncFinished()
        }

        // The outcome comes from the reporter, so errors reported by stages or by the catch block
        // above decide SUCCESS or FAILURE.
        val syncResult = if (syncProgress.finishAndReportResult()) {
            AmperSyncResult.SUCCESS
        } else {
            AmperSyncResult.FAILURE
        }

        notifySyncTaskEnded(AmperSyncTaskResult.Finished(syncTask.descriptor, syncTask.index, syncResult))
    }

    /**
     * This method executes the synchronization process by performing each stage in order.
     *
     * If a stage does not succeed, the synchronization stops and the remaining stages are skipped.
     *
     * Each stage is recorded in a trace span for monitoring and debugging purposes.
     *
     * @param session The synchronization session to be used.
     * @param task The synchronization task descriptor.
     * @param progressReporter The reporter to track and display synchronization progress.
     */
    private suspend fun CoroutineScope.performSyncStages(
        session: AmperSyncSession,
        task: AmperSyncTaskDescriptor,
        progressReporter: ProgressReporter,
    ) {
        // A single storage is shared by all stages, so later stages and checkValid see what
        // earlier stages put into it.
        val storage = MutableEntityStorage.create()
        for (stage in AmperSyncStage.entries) {
            ensureActive()

            // PREVIEW never gets a trace span. It runs only when requested, and its failure stops
            // the whole sync, including post-configuration.
            if (stage == AmperSyncStage.PREVIEW) {
                if (task.withPreviewStage) {
                    val syncOk = preview(project, task, progressReporter, session)

                    if (!syncOk) return
                }

                continue
            }

            val span = session.tracer
                .spanBuilder("Amper Sync: ${stage.name}")
                .startSpan()
            try {
                // Putting the span into the OpenTelemetry context makes spans started inside the
                // stage its children.
                val success = withContext(Context.current().with(span).asContextElement()) {
                    performStage(stage, project, task, storage, progressReporter, session) { checkValid(storage, stage) }
                }

                if (!success) {
                    // A failed stage skips all later stages and the post-configuration step.
                    return
                }
            } catch (b: CancellationException) {
                throw b
            } catch (t: Throwable) {
                span.setStatus(StatusCode.ERROR)
                throw t
            } finally {
                span.end()
            }
        }

        // Reached only when every stage succeeded.
        progressReporter.sizedStep(5, AmperBundle.message("sync.stage.post.configuration.name")) {
            AmperPostConfigurationContributor.contribute(project)
        }
    }

    private fun checkValid(storage: EntityStorage, stage: AmperSyncStage): Boolean =
        when (stage) {
            // Sync is valid only when the model has been properly read
            AmperSyncStage.READ_MODEL -> {
                // READ_MODEL counts as valid only if at least one AmperModelEntity exists in the
                // storage.
                storage
                    .entities(AmperModelEntity::class.java)
                    .firstOrNull() != null
            }

            else -> true
        }

    private suspend fun saveAllDocuments() {
        withContext(Dispatchers.EDT) {
            FileDocumentManager.getInstance().saveAllDocuments()
        }
    }

    private suspend fun notifySyncTaskEnded(result: AmperSyncTaskResult) {
        // Results are emitted before the listeners are notified. With no buffer, emit waits until
        // current subscribers have received the result. A newer request may have cancelled this
        // coroutine by now, so the result is emitted without cancellation to reach them.
        withContext(NonCancellable) { syncResults.emit(result) }

        val (task, syncResult) = when (result) {
            is AmperSyncTaskResult.Finished -> result.task to result.result
            is AmperSyncTaskResult.Superseded -> result.task to AmperSyncResult.CANCELLED
        }

        // On success, syncFinishedSuccessfully is published before the general syncFinished.
        if (syncResult == AmperSyncResult.SUCCESS) {
            project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinishedSuccessfully(task)
        }
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinished(task, syncResult)
    }

    companion object {
        private val LOG = Logger.getInstance(AmperSyncManager::class.java)

        fun getInstance(project: Project) = project.service<AmperSyncManager>()
    }

    private sealed interface AmperSyncTaskResult {
        val task: AmperSyncTaskDescriptor
        val index: Int

        data class Finished(
            override val task: AmperSyncTaskDescriptor,
            override val index: Int,
            val result: AmperSyncResult,
        ) : AmperSyncTaskResult

        data class Superseded(override val task: AmperSyncTaskDescriptor, override val index: Int) : AmperSyncTaskResult
    }
}

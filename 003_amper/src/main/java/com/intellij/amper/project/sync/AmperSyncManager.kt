/*
 * Runs project sync as a queue of requests handled one at a time. scheduleSync and sync stamp each
 * request with an increasing index under a mutex and send it to an unbounded channel, whose single
 * consumer uses collectLatest, so a newer request cancels the one in progress. Each run saves open
 * documents, then walks the sync stages in enum order: contributors fill one shared entity
 * storage, and after each stage that passes its checks, that storage is merged into the project
 * workspace model. Outcomes are emitted on a shared flow keyed by index, which wakes callers
 * suspended in sync, and are then published to AmperSyncListener. A stage marker entity records
 * the last completed stage, so a run's results are applied only when they are at least as far
 * along, with EXTERNAL_DEPENDENCIES as the exception.
 */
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
import kotlin.time.measureTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import com.intellij.platform.diagnostic.telemetry.helpers.useWithScope
import com.intellij.platform.util.progress.reportProgressScope
import io.opentelemetry.api.trace.Span
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperIdeStateEntity
import com.intellij.amper.project.entities.AmperIdeStateEntitySource
import com.intellij.amper.project.entities.modifyAmperIdeStateEntity
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.JpsProjectFileEntitySource
import com.intellij.platform.workspace.storage.entities
import com.intellij.workspaceModel.ide.toPath
import java.nio.file.Path
import com.intellij.amper.amperSyncSpan

/**
 * One instance per project; the coroutine scope passed in owns the consumer loop started in init,
 * so the loop lives as long as that scope.
 */
@Service(Service.Level.PROJECT)
internal class AmperSyncManager(val project: Project, coroutineScope: CoroutineScope) {

    // serializes scheduling of sync tasks
    private val syncMutex = Mutex()
    /**
     * Source of task indices, read only under syncMutex so that indices enter syncRequests in
     * strictly increasing order, e.g. 0, 1, 2.
     */
    private val syncCounter = AtomicInteger(0)

    /**
     * Unlimited capacity means send never suspends, so holding syncMutex while sending cannot wait
     * on a busy consumer.
     */
    private val syncRequests = Channel<AmperSyncTask>(Channel.UNLIMITED)

    /**
     * Created without replay or buffer: emit waits for current subscribers, and a result with no
     * subscriber is lost, which is why sync subscribes before sending.
     */
    private val syncResults = MutableSharedFlow<AmperSyncTaskResult>()

    /**
     * Set to true when a run starts and back to false once doSync returns normally.
     */
    var syncInProgress: Boolean = false
        private set

    /**
     * Pairs a request with the index used to match its result in syncResults.
     */
    private data class AmperSyncTask(val descriptor: AmperSyncTaskDescriptor, val index: Int)

    /**
     * Outcome of one request as seen by sync callers; Finished carries a real result, while
     * Superseded marks a run cancelled by a newer request.
     */
    private sealed interface AmperSyncTaskResult {
        val task: AmperSyncTaskDescriptor
        val index: Int

        data class Finished(
            override val task: AmperSyncTaskDescriptor,
            override val index: Int,
            val result: AmperSyncResult,
        ) : AmperSyncTaskResult

        data class Superseded(
            override val task: AmperSyncTaskDescriptor,
            override val index: Int,
        ) : AmperSyncTaskResult
    }

    /**
     * Only one consumer reads the channel, so runs never overlap; collectLatest cancels the
     * running doSyncCatching as soon as the next request arrives, e.g. request 4 arriving while 3
     * runs leaves 3 superseded.
     */
    init {
        coroutineScope.launch {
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
        // Returns once the request is queued, not when the sync finishes.
        runWithModalProgressBlocking(project, AmperBundle.message("sync.scheduling.modal.title")) {
            scheduleSync(task)
        }
    }

    /**
     * Schedules a new sync task.
     *
     * The function locks the [syncMutex] to serialize scheduling the task.
     */
    fun scheduleSync(task: AmperSyncTaskDescriptor): Unit = runBlocking {
        // runBlocking holds the calling thread only until the request is queued; this caller never
        // receives the result.
        syncMutex.withLock {
            val index = syncCounter.getAndIncrement()
            syncRequests.send(AmperSyncTask(task, index))
        }
    }

    /**
     * Suspends until the result with this caller's index arrives, whether the run completed,
     * failed, was cancelled or was superseded.
     */
    suspend fun sync(task: AmperSyncTaskDescriptor): AmperSyncResult = coroutineScope {
        val result = syncMutex.withLock {
            val index = syncCounter.getAndIncrement()
            // syncResults has no replay, so a result emitted before this collector subscribes is
            // never seen by it. The collector is therefore started undispatched, subscribing before
            // the task is sent.
            val deferred = async(start = CoroutineStart.UNDISPATCHED) {
                // Matching on the index picks out this caller's task among concurrent requests.
                syncResults.first { it.index == index }
            }
            // Sending inside the lock keeps the order of indices in the channel equal to the
            // counter order.
            syncRequests.send(AmperSyncTask(task, index))
            deferred
        }
        // A task superseded by a newer request ends as cancelled for its caller.
        (result.await() as? AmperSyncTaskResult.Finished)?.result ?: AmperSyncResult.CANCELLED
    }

    private suspend fun doSyncCatching(syncTask: AmperSyncTask) {
        // The consumer is expected to run off the EDT; the preview stage and document saving
        // switch to the EDT explicitly.
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)

        val syncSession = AmperSyncSession(project, syncTask.descriptor)
        // A fresh progress reporter per run collects stage outcomes and fatal errors, which decide
        // SUCCESS or FAILURE at the end of doSync.
        val progressReporter = AmperProgressReporterFactory.getInstance().createProgressReporter(project, syncTask.descriptor.projectRoot, syncTask.descriptor.explicitReload)
        LOG.debug("Starting Amper sync (session = $syncSession)")
        syncInProgress = true
        // Listeners get syncStarted before any stage runs; the matching syncFinished comes from
        // notifySyncTaskEnded.
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncStarted(syncTask.descriptor)
        val syncTime = measureTime {
            doSync(syncTask, syncSession, progressReporter)
        }
        // Reached only when doSync returns; a superseded run rethrows, so this line and the log
        // below are skipped for it.
        syncInProgress = false
        LOG.debug("Amper sync finished (id = $syncSession) in $syncTime")
    }

    /**
     * Runs the whole sync and turns its outcome into exactly one result notification: CANCELLED,
     * Superseded, SUCCESS or FAILURE.
     */
    private suspend fun doSync(syncTask: AmperSyncTask, syncSession: AmperSyncSession, progressReporter: AmperProgressReporter) {
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)

        try {
            progressReporter.reportStart()
            withBackgroundProgress(project, AmperBundle.message("sync.project.modal.progress.title")) {
                doSyncRoot(syncSession, syncTask, progressReporter)
            }
        } catch (t: Throwable) {
            // A cancellation here has two sources, told apart by whether this coroutine itself is
            // still active.
            if (t is CancellationException) {
                progressReporter.cancel()
                // Still active means the cancellation came from inside the run rather than from
                // collectLatest, so it ends as a regular CANCELLED result.
                if (currentCoroutineContext().isActive) {
                    LOG.debug("Amper sync canceled (id = $syncSession)")
                    notifySyncTaskEnded(AmperSyncTaskResult.Finished(syncTask.descriptor, syncTask.index, AmperSyncResult.CANCELLED))
                    return
                } else {
                    LOG.debug("Amper sync superseded by a new request (id = $syncSession)")
                    notifySyncTaskEnded(AmperSyncTaskResult.Superseded(syncTask.descriptor, syncTask.index))
                    // Rethrowing lets collectLatest finish cancelling this run and start the newer
                    // request.
                    throw t
                }
            } else {
                LOG.warn(t)
                // Any other failure is recorded as fatal and not rethrown, so control falls
                // through to finishAndReportResult and the task still ends with a Finished result.
                progressReporter.reportError(t.message ?: t.javaClass.simpleName!!, isFatal = true, printException = t)
            }
        } finally {
            // Runs on every path, including the superseded rethrow and the early return for
            // CANCELLED.
            syncSession.syncFinished()
        }

        // The reporter decides the outcome from what the stages reported; a run whose stages
        // stopped early without an exception also reaches here.
        val success = progressReporter.finishAndReportResult()
        val syncResult = if (success) AmperSyncResult.SUCCESS else AmperSyncResult.FAILURE
        notifySyncTaskEnded(AmperSyncTaskResult.Finished(syncTask.descriptor, syncTask.index, syncResult))
    }

    /**
     * All stages share one storage across the loop, so each stage sees and extends the entities
     * that earlier stages added; any invalid stage or failed preview ends the loop and skips
     * post-configuration.
     */
    private suspend fun CoroutineScope.performSyncStages(
        session: AmperSyncSession,
        syncTask: AmperSyncTaskDescriptor,
        progressReporter: ProgressReporter,
        amperProgressReporter: AmperProgressReporter,
    ) {
        val entityStorage = MutableEntityStorage.create()
        for (stage in AmperSyncStage.entries) {
            // Checks for cancellation between stages, so a superseding request stops the run at
            // the next stage boundary at the latest.
            ensureActive()

            // PREVIEW never goes through the span and validity handling below; it runs only when
            // the descriptor asks for it and is otherwise skipped.
            if (stage == AmperSyncStage.PREVIEW) {
                if (syncTask.withPreviewStage) {
                    val previewCompleted = preview(project, syncTask, progressReporter, amperProgressReporter, session)
                    // Stop the sync if the preview has failed
                    if (!previewCompleted) return
                }
                continue
            }

            // One tracing span per stage, ended on every path: after the block, or in either catch
            // before rethrowing.
            val span = session.tracer.spanBuilder("Amper Sync: " + stage.name).startSpan()
            val stageFinishedSuccessfully = try {
                withContext(Context.current().with(span).asContextElement()) {
                    val label = amperProgressReporter.reportStageStarted(stage)
                    session.performSyncStage(span, stage, syncTask, entityStorage, progressReporter, amperProgressReporter)
                    // The reported outcome comes from re-checking the storage, not from the value
                    // performSyncStage returns.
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
                // Only non-cancellation failures mark the span as an error.
                span.setStatus(StatusCode.ERROR)
                span.end()
                throw t
            }
            span.end()
            // An invalid storage stops the sync here; the workspace model keeps whatever earlier
            // stages already applied.
            if (!stageFinishedSuccessfully) return
        }
        // Runs only after every stage in the loop passed.
        amperProgressReporter.withChildProgress(AmperBundle.message("sync.stage.post.configuration.name")) {
            postConfigurationStage(
                progressReporter = progressReporter,
                syncSession = session,
            )
        }
    }

    /**
     * Wraps the whole run in a root span so that stage spans nest under it, and opens the progress
     * scope whose reporter the stages step through.
     */
    private suspend fun doSyncRoot(
        session: AmperSyncSession,
        task: AmperSyncTask,
        amperProgressReporter: AmperProgressReporter,
    ) {
        val span = session.tracer.spanBuilder("Amper Sync: Root").startSpan()
        try {
            withContext(Context.current().with(span).asContextElement()) {
                // Documents are saved first so that contributors reading files see the user's
                // latest edits.
                reportProgressScope { reporter ->
                    saveAllDocuments()
                    performSyncStages(session, task.descriptor, reporter, amperProgressReporter)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is not recorded as an error on the span
            throw e
        } catch (e: Throwable) {
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            span.end()
        }
    }

    /**
     * The check is passed into performStage so that an invalid storage is caught before it reaches
     * the workspace model.
     */
    private suspend fun AmperSyncSession.performSyncStage(
        span: Span,
        stage: AmperSyncStage,
        descriptor: AmperSyncTaskDescriptor,
        storage: MutableEntityStorage,
        progressReporter: ProgressReporter,
        amperProgressReporter: AmperProgressReporter,
    ): Boolean {
        return performStage(
            stage,
            project,
            descriptor,
            storage,
            progressReporter,
            amperProgressReporter,
            this,
        ) {
            checkValid(storage, stage)
        }
    }

    /**
     * Passes this manager so that the stage can reach the project.
     */
    private suspend fun postConfigurationStage(progressReporter: ProgressReporter, syncSession: AmperSyncSession) =
        PostConfigurationStage(syncSession, this).run(progressReporter)

    /**
     * Only READ_MODEL has a rule: its storage must hold at least one AmperModelEntity. Every other
     * stage passes.
     */
    private fun checkValid(storage: EntityStorage, stage: AmperSyncStage): Boolean {
        if (stage == AmperSyncStage.READ_MODEL) {
            return storage.entities(AmperModelEntity::class.java).firstOrNull() != null
        }
        return true
    }

    /**
     * Saves all unsaved documents to ensure that the latest user changes are written to files before syncing.
     */
    private suspend fun saveAllDocuments() {
        // FileDocumentManager is called on the EDT, so the call switches there and then resumes on
        // the caller's dispatcher.
        withContext(Dispatchers.EDT) {
            FileDocumentManager.getInstance().saveAllDocuments()
        }
    }

    private suspend fun notifySyncTaskEnded(taskResult: AmperSyncTaskResult) {
        // Callers waiting in sync() are released before the message-bus listeners run. A newer request may
        // have cancelled this coroutine by now, so the result is emitted without cancellation to reach them.
        withContext(NonCancellable) { syncResults.emit(taskResult) }

        // A superseded run is reported to listeners as CANCELLED, the same as a run cancelled from
        // inside.
        val (task, result) = when (taskResult) {
            is AmperSyncTaskResult.Finished -> taskResult.task to taskResult.result
            is AmperSyncTaskResult.Superseded -> taskResult.task to AmperSyncResult.CANCELLED
        }

        // syncFinishedSuccessfully fires only for SUCCESS, and always before syncFinished.
        if (result == AmperSyncResult.SUCCESS) {
            project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinishedSuccessfully(task)
        }

        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinished(task, result)
    }

    companion object {
        private val LOG = Logger.getInstance(AmperSyncManager::class.java)

        /**
         * Resolves the project-level service instance.
         */
        fun getInstance(project: Project) = project.service<AmperSyncManager>()
    }
}

/**
 * Final step, run after all stages; it has no validity check and writes no stage marker.
 */
private class PostConfigurationStage(
    private val session: AmperSyncSession,
    private val manager: AmperSyncManager,
) {
    suspend fun run(reporter: ProgressReporter) {
        // Takes a fixed workload of 5 units in the parent progress.
        reporter.sizedStep(5, AmperBundle.message("sync.stage.post.configuration.progress.text")) {
            // Runs the contributors inside a tracing span for this sync stage
            session.tracer.spanBuilder("Amper Sync: POST_CONFIGURATION").useWithScope {
                AmperPostConfigurationContributor.contribute(manager.project)
            }
        }
    }
}

/**
 * Runs one stage's contributors against the given storage and, if the check passes and no fatal
 * error was reported, pushes the storage into the workspace model; returns whether it did.
 */
private suspend fun performStage(
    stage: AmperSyncStage,
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    amperProgressReporter: AmperProgressReporter,
    session: AmperSyncSession,
    checkValid: () -> Boolean = { true },
): Boolean {
    // The child reporter feeds the per-stage progress view, while progressReporter advances by the
    // stage's size.
    return amperProgressReporter.withChildProgress(stage.buildEventName) { childReporter ->
        progressReporter.sizedStep(workload = stage.size, text = stage.progressText) {
            val context = AmperSyncContext(
                syncStage = stage,
                project = project,
                projectRoot = task.projectRoot,
                builder = storage,
                syncTask = task,
                session = session,
                progressReporter = childReporter,
            )
            AmperSyncContributor.contribute(context)
            // For an invalid storage or any fatal error reported so far, this leaves the workspace
            // model untouched and returns false from the step.
            if (!checkValid() || amperProgressReporter.hasFatalErrors()) return@sizedStep false
            updateWorkspaceModel(project, storage, stage, task.projectRoot)
            true
        }
    }
}

/**
 * Stamps the new storage with the stage just completed, then applies it to the workspace model
 * unless the project already holds results from a later stage.
 */
private suspend fun updateWorkspaceModel(
    project: Project,
    newStorage: MutableEntityStorage,
    currentStage: AmperSyncStage,
    projectRoot: Path
) {
    // singleOrNull gives null for zero or more than one marker entity; in either case a new marker
    // is added.
    val stateEntity = newStorage.entities<AmperIdeStateEntity>().singleOrNull()
    if (stateEntity == null) {
        newStorage addEntity AmperIdeStateEntity(currentStage, AmperIdeStateEntitySource())
    } else {
        newStorage.modifyAmperIdeStateEntity(stateEntity) {
            this.lastCompletedSyncStage = currentStage
        }
    }
    val lastSyncEntity = project.workspaceModel.currentSnapshot.entities<AmperIdeStateEntity>().singleOrNull()
    // Stages compare by enum ordinal. If the project holds a marker for a later stage than
    // currentStage, the new storage is not fresher and is dropped, except for
    // EXTERNAL_DEPENDENCIES, which is always applied.
    val currentStageIsFresher = lastSyncEntity == null || lastSyncEntity.lastCompletedSyncStage <= currentStage
    if (!currentStageIsFresher && currentStage != AmperSyncStage.EXTERNAL_DEPENDENCIES) return
    // Entities whose source is an AmperEntitySource are swapped for those in newStorage; other
    // entities stay.
    project.workspaceModel.update("Amper ${currentStage.name}") { entityStorage ->
        entityStorage.replaceBySource({ it is AmperEntitySource }, newStorage)
        removeDefaultIntelliJContentRootIfNeeded(entityStorage, projectRoot)
    }
}

/**
 * Looks for JPS directory-based entities lying under the project root and removes one only when
 * exactly one matches; zero or several matches leave the storage as it is.
 */
private fun removeDefaultIntelliJContentRootIfNeeded(
    entityStorage: MutableEntityStorage,
    projectRoot: Path,
) {
    val jpsContentRootEntities = entityStorage.entitiesBySource { it is JpsProjectFileEntitySource.FileInDirectory }
    val entitiesToRemove = jpsContentRootEntities.filter {
        // Entities whose source has no directory URL never match.
        val path = it.entitySource.virtualFileUrl?.toPath() ?: return@filter false
        path.startsWith(projectRoot)
    }.toList()
    when (entitiesToRemove.size) {
        0 -> Unit // Just nothing to do.
        1 -> entityStorage.removeEntity(entitiesToRemove.single())
    }
}

/**
 * Preview uses its own empty storage, separate from the one later stages share, and runs on the
 * EDT inside a PREVIEW span; the result is whether performStage completed.
 */
private suspend fun preview(
    project: Project,
    task: AmperSyncTaskDescriptor,
    progressReporter: ProgressReporter,
    amperProgressReporter: AmperProgressReporter,
    session: AmperSyncSession,
): Boolean {
    return amperSyncSpan(session, "PREVIEW") {
        val storage = MutableEntityStorage.create()
        withContext(Dispatchers.EDT) {
            performStage(AmperSyncStage.PREVIEW, project, task, storage, progressReporter, amperProgressReporter, session)
        }
    }
}

/**
 * True only when the project holds a single stage marker at or past the given stage; no marker, or
 * several, gives false.
 */
fun wasStagePerformedBefore(stage: AmperSyncStage, project: Project): Boolean {
    val lastSyncEntity = project.workspaceModel.currentSnapshot.entities<AmperIdeStateEntity>().singleOrNull()
    return lastSyncEntity != null && lastSyncEntity.lastCompletedSyncStage >= stage
}

/**
 * Localized stage name used for each stage's child progress; the when covers every stage, so a new
 * stage must be added here.
 */
val AmperSyncStage.buildEventName: String
    get() = when (this) {
        AmperSyncStage.PREVIEW -> AmperBundle.message("sync.stage.preview.name")
        AmperSyncStage.READ_MODEL -> AmperBundle.message("sync.stage.read.model.name")
        AmperSyncStage.PROJECT_STRUCTURE -> AmperBundle.message("sync.stage.project.structure.name")
        AmperSyncStage.LOCAL_DEPENDENCIES -> AmperBundle.message("sync.stage.local.dependencies.name")
        AmperSyncStage.EXTERNAL_DEPENDENCIES -> AmperBundle.message("sync.stage.external.dependencies.name")
        AmperSyncStage.CONFIGURE_PLUGINS -> AmperBundle.message("sync.stage.configure.plugins.name")
    }

/**
 * Localized text shown on the parent progress step while the stage runs.
 */
val AmperSyncStage.progressText: String
    get() = when (this) {
        AmperSyncStage.PREVIEW -> AmperBundle.message("sync.stage.preview.progress.text")
        AmperSyncStage.READ_MODEL -> AmperBundle.message("sync.stage.read.model.progress.text")
        AmperSyncStage.PROJECT_STRUCTURE -> AmperBundle.message("sync.stage.project.structure.progress.text")
        AmperSyncStage.LOCAL_DEPENDENCIES -> AmperBundle.message("sync.stage.local.dependencies.progress.text")
        AmperSyncStage.EXTERNAL_DEPENDENCIES -> AmperBundle.message("sync.stage.external.dependencies.progress.text")
        AmperSyncStage.CONFIGURE_PLUGINS -> AmperBundle.message("sync.stage.configure.plugins.progress.text")
    }

/*
 * Runs Amper project sync as a chain of stages that fill a MutableEntityStorage and copy its
 * Amper-sourced entities into the project's workspace model. Requests enter AmperSyncManager
 * through scheduleSync and a shared flow. A collector started at construction runs one sync at a
 * time and cancels a running one when a newer request arrives. The top-level functions run each
 * named stage through performStage, which runs contributors for the stage and, in incremental
 * mode, pushes the storage after every stage. Tracing spans wrap the stages, and each sync ends in
 * a SUCCESS, FAILURE or CANCELLED result that listeners are told about.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.diagnostic.telemetry.helpers.useWithScope
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgress
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.entities
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import io.opentelemetry.semconv.ExceptionAttributes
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

/**
 * Project-level service, so getInstance gives one instance per project. It holds the replayed
 * request flow and the coroutine scope that both runs syncs and sends finish notifications.
 */
@Service(Service.Level.PROJECT)
internal class AmperSyncManager(val project: Project, val coroutineScope: CoroutineScope) {

    /**
     * replay = 1 keeps the latest request, so a request emitted before the collector in init
     * subscribes still reaches it. For example, scheduleSync(A) and then scheduleSync(B) while no
     * collector is subscribed leaves only B in the replay cache.
     */
    private val syncRequests = MutableSharedFlow<AmperSyncTaskDescriptor>(replay = 1)

    init {
        // Runs on Dispatchers.Default, so sync work starts off the EDT, which doSyncCatching and
        // doSync both check.
        coroutineScope.launch(Dispatchers.Default) {
            // collectLatest cancels a running sync when a newer request arrives
            syncRequests.collectLatest { doSyncCatching(it) }
        }
    }

    /**
     * Returns at once without waiting for the sync, and the Boolean result of tryEmit is not
     * checked.
     */
    fun scheduleSync(task: AmperSyncTaskDescriptor) {
        syncRequests.tryEmit(task)
    }

    /**
     * Wraps doSync with the listener protocol. syncStarted is published before any work, the
     * result and its duration are logged, and notifySyncFinished is then launched with that
     * result.
     */
    private suspend fun doSyncCatching(task: AmperSyncTaskDescriptor) {
        // Sync must not run on the EDT, and a failed check is reported through the logger.
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)
        val session = AmperSyncSession(project, task)
        LOG.debug("Starting Amper sync (session = $session)")
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncStarted(task)

        // measureTimedValue returns both the result of doSync and the elapsed time, destructured
        // here.
        val (result: AmperSyncResult, syncTime: Duration) = measureTimedValue {
            doSync(task, session)
        }

        LOG.debug("Amper sync finished (id = $session) in $syncTime with $result")

        // Launched in the service scope rather than in this coroutine. This way the notification
        // is still sent after collectLatest has cancelled this sync and doSync has returned
        // CANCELLED.
        coroutineScope.launch {
            notifySyncFinished(task, result)
        }
    }

    /**
     * Returns CANCELLED for either cancellation type without calling finishAndReportResult. Any
     * other Throwable is logged and recorded as a fatal error, and then the result comes from
     * finishAndReportResult: true gives SUCCESS and false gives FAILURE.
     */
    private suspend fun doSync(task: AmperSyncTaskDescriptor, session: AmperSyncSession): AmperSyncResult {
        LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)
        val syncProgress = session.syncProgress
        try {
            // The whole sync runs under one background progress whose title comes from the bundle,
            // and documents are saved before the storage is built.
            withBackgroundProgress(project, AmperBundle.message("sync.project.modal.progress.title")) {
                saveAllDocuments()
                // A fresh, empty storage, so the stages build the Amper entities from scratch
                // instead of editing the current model.
                val storage = MutableEntityStorage.create()
                reportProgress { progressReporter ->
                    performRemainingSyncStages(this, session, task, storage, progressReporter)
                }
            }
        } catch (e: ProcessCanceledException) {
            return AmperSyncResult.CANCELLED
        } catch (e: CancellationException) {
            // A newer request cancelled this sync through collectLatest.
            return AmperSyncResult.CANCELLED
        } catch (t: Throwable) {
            LOG.warn(t)
            syncProgress.reportException(t)
            syncProgress.recordFatalError(t.message ?: t::class.java.simpleName)
        } finally {
            // Runs on every path, including the CANCELLED returns above.
            session.syncFinished()
        }
        return if (syncProgress.finishAndReportResult()) {
            AmperSyncResult.SUCCESS
        } else {
            AmperSyncResult.FAILURE
        }
    }

    /**
     * Stages run in a fixed order on one shared storage, each in its own session span.
     * ensureActive between stages ends the chain with a cancellation exception before the next
     * stage if the scope has been cancelled.
     */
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
        scope.ensureActive()

        session.amperSyncSpan("Local dependencies") {
            localDependenciesStage(task, storage, progressReporter)
        }
        scope.ensureActive()

        session.amperSyncSpan("External dependencies") {
            externalDependenciesStage(task, storage, progressReporter)
        }

        // In non-incremental mode the workspace model changes once, here, after external
        // dependencies and before post configuration. Every entity with an AmperEntitySource is
        // replaced by the matching ones in storage, and entities from other sources are left
        // untouched.
        if (!task.applyIncrementally) {
            project.workspaceModel.update("Amper sync") {
                it.replaceBySource({ it is AmperEntitySource }, storage)
            }
        }

        scope.ensureActive()

        session.amperSyncSpan("Post configuration") {
            postConfigurationStage(task, storage, progressReporter)
        }

        // Links the project root only when the project is not yet an Amper project, so a repeated
        // sync does not link it again.
        val amperProjectManager = AmperProjectManager.getInstance(project)
        if (!amperProjectManager.isAmperProject) {
            amperProjectManager.link(task.projectRoot)
        }
        // Starts an asynchronous VFS refresh and does not wait for it to finish.
        VirtualFileManager.getInstance().asyncRefresh()
    }

    /**
     * Saves all unsaved documents on the EDT.
     */
    private suspend fun saveAllDocuments() {
        // saveAllDocumentsInEdt runs on the EDT, and the caller resumes on its own dispatcher
        // afterwards.
        withContext(Dispatchers.EDT) {
            saveAllDocumentsInEdt()
        }
    }

    companion object {
        private val LOG = Logger.getInstance(AmperSyncManager::class.java)

        /**
         * Looks up the per-project service instance.
         */
        fun getInstance(project: Project): AmperSyncManager = project.service<AmperSyncManager>()
    }
}

/**
 * Runs one stage as a sized progress step. It builds an AmperSyncContext, passes it to
 * AmperSyncContributor.contribute, and then applies check to the storage. A false check returns
 * false and skips the workspace update, even in incremental mode. Otherwise, in incremental mode,
 * the Amper-sourced part of the workspace model is replaced by the storage, which holds the
 * results of all stages so far, and true is returned.
 */
private suspend fun performStage(
    stage: AmperSyncStage,
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
    check: (EntityStorage) -> Boolean = { true },
): Boolean {
    // stage.size sets how large this stage's share of the parent reporter's progress is.
    return progressReporter.sizedStep(stage.size, stage.displayName) {
        val context = AmperSyncContext(stage, project, task.projectRoot, storage, task, session)
        AmperSyncContributor.contribute(context)

        if (!check(storage)) {
            return@sizedStep false
        }

        if (task.applyIncrementally) {
            // Propagate the changes to WSM incrementally
            project.workspaceModel.update("Amper ${stage.name}") { model ->
                model.replaceBySource({ it is AmperEntitySource }, storage)
            }
        }

        true
    }
}

internal suspend fun preview(
    project: Project,
    task: AmperSyncTaskDescriptor,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    // The span from useWithScope covers the whole preview stage.
    session.tracer.spanBuilder("Amper Sync: Preview").useWithScope {
        // Start from an empty storage rather than from the current one
        val storage = MutableEntityStorage.create()

        // The preview stage runs on the EDT, and its Boolean result is dropped. Later stages do
        // not reuse its storage, but in incremental mode performStage still pushes that storage to
        // the workspace model.
        withContext(Dispatchers.EDT) {
            performStage(
                stage = AmperSyncStage.PREVIEW,
                project = project,
                task = task,
                storage = storage,
                progressReporter = progressReporter,
                session = session,
            )
        }
    }
}

/**
 * Returns true only when the stage left at least one AmperModelEntity in storage. A false result
 * makes amperSyncDoSyncProgress skip all remaining stages.
 */
internal suspend fun readModel(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
): Boolean {
    return performStage(
        stage = AmperSyncStage.READ_MODEL,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
        check = {
            storage.entities<AmperModelEntity>().firstOrNull() != null
        },
    )
}

/**
 * Like localDependencies, externalDependencies and postConfiguration, this runs a single stage
 * with the default always-true check and ignores the Boolean it returns.
 */
internal suspend fun projectStructure(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.PROJECT_STRUCTURE,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

internal suspend fun localDependencies(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.LOCAL_DEPENDENCIES,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

internal suspend fun externalDependencies(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.EXTERNAL_DEPENDENCIES,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

internal suspend fun postConfiguration(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.POST_CONFIGURATION,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

/**
 * Runs doSyncSpanBody under a root span that is started by hand and made current through the
 * OpenTelemetry context. Cancellation records the exception as escaped but leaves the span status
 * unset, while any other Throwable also sets ERROR; both are rethrown.
 */
private suspend fun CoroutineScope.doSyncRoot(
    session: AmperSyncSession,
    manager: AmperSyncManager,
    syncProgress: AmperSyncProgress,
    task: AmperSyncTaskDescriptor,
) {
    val span = session.tracer.spanBuilder("Amper Sync: Root").startSpan()
    // Failures are recorded on the span; the span is always ended.
    try {
        withContext(Context.current().with(span).asContextElement()) {
            // this@doSyncRoot passes the outer receiver scope, not the scope created by
            // withContext.
            doSyncSpanBody(span, manager, syncProgress, task, session, this@doSyncRoot)
        }
    }
    catch (e: CancellationException) {
        span.recordException(e, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        throw e
    }
    catch (e: Throwable) {
        span.recordException(e, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        span.setStatus(StatusCode.ERROR)
        throw e
    }
    finally {
        span.end()
    }
}

/**
 * Opens a progress reporter and hands it to amperSyncDoSyncProgress.
 */
internal suspend fun AmperSyncManager.amperSyncDoSyncSteps(
    syncProgress: AmperSyncProgress,
    task: AmperSyncTaskDescriptor,
    session: AmperSyncSession,
    scope: CoroutineScope,
) {
    reportProgress { progressReporter ->
        amperSyncDoSyncProgress(syncProgress, task, session, scope, progressReporter)
    }
}

/**
 * The order of steps is fixed: documents are saved, syncProgress is started, the optional preview
 * runs, and then the model is read in its own span. Only a successful read leads on to the
 * remaining stages, which share the read's storage.
 */
internal suspend fun AmperSyncManager.amperSyncDoSyncProgress(
    syncProgress: AmperSyncProgress,
    task: AmperSyncTaskDescriptor,
    session: AmperSyncSession,
    scope: CoroutineScope,
    progressReporter: ProgressReporter,
) {
    saveAllDocuments()

    syncProgress.start()
    if (task.withPreviewStage) {
        preview(project, task, progressReporter, session)
    }

    // This storage is separate from the preview's and is handed on to performRemainingSyncStages.
    val storage = MutableEntityStorage.create()
    // Reads the model inside a tracing span; failures are recorded on the span before rethrowing.
    val span = session.tracer.spanBuilder("Amper Sync: Read model").startSpan()
    val modelReadSuccessfully = try {
        withContext(Context.current().with(span).asContextElement()) {
            amperSyncDoSyncReadModelSpan(task, storage, progressReporter, session)
        }
    } catch (e: CancellationException) {
        span.recordException(e, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        throw e
    } catch (e: Throwable) {
        span.recordException(e, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        span.setStatus(StatusCode.ERROR)
        throw e
    } finally {
        span.end()
    }
    // When readModel returns false, the function ends without error and no further stages run.
    if (modelReadSuccessfully) {
        performRemainingSyncStages(scope, session, task, storage, progressReporter)
    }
}

/**
 * Delegates to readModel, supplying the manager's project.
 */
internal suspend fun AmperSyncManager.amperSyncDoSyncReadModelSpan(
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
): Boolean = readModel(project, task, storage, progressReporter, session)

/**
 * Forwards to projectStructure with the manager's project and the given builder.
 */
@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan1(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    projectStructure(manager.project, task, builder, syncProgressReporter, session)
}

/**
 * Forwards to localDependencies with the manager's project and the given builder.
 */
@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan2(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    localDependencies(manager.project, task, builder, syncProgressReporter, session)
}

/**
 * Forwards to externalDependencies with the manager's project and the given builder.
 */
@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan3(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    externalDependencies(manager.project, task, builder, syncProgressReporter, session)
}

/**
 * Forwards to postConfiguration with the manager's project and the given builder.
 */
@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan4(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    postConfiguration(manager.project, task, builder, syncProgressReporter, session)
}

package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import io.opentelemetry.semconv.ExceptionAttributes

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import kotlin.coroutines.EmptyCoroutineContext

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

    val storage = MutableEntityStorage.create()
    // Reads the model inside a tracing span; failures are recorded on the span before rethrowing.
    val span = session.tracer.spanBuilder("Amper Sync: Read model").startSpan()
    val modelReadSuccessfully = try {
        // Making the span current in the coroutine context parents spans started during the read
        // under it.
        withContext(Context.current().with(span).asContextElement() + EmptyCoroutineContext) {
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
        // Ends the span on success, failure and cancellation alike.
        span.end()
    }
    // A false read result skips later stages without raising an error.
    if (modelReadSuccessfully) {
        performRemainingSyncStages(scope, session, task, storage, progressReporter)
    }
}

package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporter
import com.intellij.platform.util.progress.reportProgressScope
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext

private class DoSyncRootBlock(
    val session: AmperSyncSession,
    val manager: AmperSyncManager,
    val task: AmperSyncManager.AmperSyncTask,
    val amperProgressReporter: AmperProgressReporter,
) {
    suspend operator fun invoke() {
        val span = session.tracer.spanBuilder("Amper Sync: Root").startSpan()
        try {
            // Makes the root span current for the whole block, so spans started during the sync
            // stages become its children.
            withContext(EmptyCoroutineContext + Context.current().with(span).asContextElement()) {
                reportProgressScope { reporter ->
                    manager.saveAllDocuments()
                    manager.performSyncStages(this, session, task.descriptor, reporter, amperProgressReporter)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is not recorded as an error on the span
            throw e
        } catch (e: Throwable) {
            // Any failure other than cancellation marks the span as an error before being
            // rethrown.
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            // Ends the span on every path, including cancellation.
            span.end()
        }
    }
}

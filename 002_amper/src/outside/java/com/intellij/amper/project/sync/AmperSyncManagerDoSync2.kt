package com.intellij.amper.project.sync

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import io.opentelemetry.semconv.ExceptionAttributes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

private suspend fun CoroutineScope.doSyncRoot(
    session: AmperSyncSession,
    manager: AmperSyncManager,
    syncProgress: AmperSyncProgress,
    task: AmperSyncTaskDescriptor,
) {
    val span = session.tracer.spanBuilder("Amper Sync: Root").startSpan()
    // Failures are recorded on the span; the span is always ended.
    try {
        // Making the span current lets spans started inside the body nest under this root.
        withContext(Context.current().with(span).asContextElement() + EmptyCoroutineContext) {
            doSyncSpanBody(span, manager, syncProgress, task, session, this@doSyncRoot)
        }
    }
    catch (e: CancellationException) {
        // Cancellation is recorded but leaves the status unset, so a cancelled sync is not
        // reported as an error.
        span.recordException(e, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        throw e
    }
    catch (e: Throwable) {
        span.recordException(e, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        span.setStatus(StatusCode.ERROR)
        throw e
    }
    finally {
        // Ending in finally covers the success path as well as both rethrows, so no exit leaves
        // the span open.
        span.end()
    }
}

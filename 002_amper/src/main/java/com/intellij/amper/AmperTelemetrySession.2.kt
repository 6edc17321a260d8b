package com.intellij.amper

import com.intellij.amper.project.sync.AmperSyncSession
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import io.opentelemetry.semconv.ExceptionAttributes
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext

inline fun <T> amperSyncSpanBlocking(session: AmperSyncSession, details: String, operation: () -> T): T {
    val span = session.tracer.spanBuilder("Amper Sync: $details").startSpan()
    return try {
        // The scope from makeCurrent closes before finally ends the span, so the previous current
        // context is back in place by then.
        span.makeCurrent().use {
            operation()
        }
    } catch (ce: CancellationException) {
        // Cancellation is recorded as an escaped exception but leaves the span status unset, so it
        // is not reported as an error. This catch must stay ahead of the Throwable one.
        span.recordException(ce, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        throw ce
    } catch (t: Throwable) {
        span.recordException(t, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        span.setStatus(StatusCode.ERROR)
        throw t
    } finally {
        span.end()
    }
}

suspend inline fun <T> amperSyncSpan(session: AmperSyncSession, details: String, crossinline operation: suspend () -> T): T {
    val span = session.tracer.spanBuilder("Amper Sync: $details").startSpan()
    return try {
        // Propagate the span as the current OpenTelemetry context into the coroutine
        withContext(Context.current().with(span).asContextElement() + EmptyCoroutineContext) {
            operation()
        }
    } catch (ce: CancellationException) {
        // As in the blocking variant, cancellation is recorded without an ERROR status.
        span.recordException(ce, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        throw ce
    } catch (t: Throwable) {
        span.recordException(t, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        span.setStatus(StatusCode.ERROR)
        throw t
    } finally {
        span.end()
    }
}

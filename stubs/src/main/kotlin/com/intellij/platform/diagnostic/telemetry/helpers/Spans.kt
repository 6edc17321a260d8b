// Stand-in for the IDE host's OpenTelemetry helpers: run a block inside a started span.
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

inline fun <T> SpanBuilder.use(operation: (Span) -> T): T = inSpan { span -> span.makeCurrent().use { operation(span) } }

suspend fun <T> SpanBuilder.useWithScope(operation: suspend CoroutineScope.(Span) -> T): T =
    inSpan { span -> withContext(Context.current().with(span).asContextElement()) { operation(span) } }

/** Runs [block] with a started span and ends it; a failure other than cancellation is recorded on the span as an error. */
@PublishedApi
internal inline fun <T> SpanBuilder.inSpan(block: (Span) -> T): T {
    val span = startSpan()
    return try {
        block(span)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        span.recordException(e)
        span.setStatus(StatusCode.ERROR)
        throw e
    } finally {
        span.end()
    }
}

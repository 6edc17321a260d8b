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

inline fun <T> SpanBuilder.use(operation: (Span) -> T): T {
    val span = startSpan()
    return try {
        span.makeCurrent().use { operation(span) }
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

suspend fun <T> SpanBuilder.useWithScope(operation: suspend CoroutineScope.(Span) -> T): T {
    val span = startSpan()
    return try {
        withContext(Context.current().with(span).asContextElement()) { operation(span) }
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

/*
 * Records OpenTelemetry traces of a sync when the amper.sync.telemetry registry flag is on,
 * writing them as Jaeger JSON under build/logs in a timestamped folder. The session picks its
 * tracer provider once, at construction. With the flag off, a no-op provider makes spans record
 * nothing and flushAndClose return at once. The two span helpers get the tracer from an
 * AmperSyncSession, run an operation inside a span named after the details, record any escaping
 * exception and always end the span. flushAndClose exports the spans still batched and then may
 * show a notification.
 */
package com.intellij.amper

import com.intellij.amper.project.sync.AmperSyncSession
import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.exporters.JaegerJsonSpanExporter
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.TracerProvider
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.semconv.ExceptionAttributes
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.amper.core.AmperBuild
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

class AmperTelemetrySession(private val project: Project, projectRoot: Path) {

    private val file: Path?
    private val tracerProvider: TracerProvider

    init {
        if (isTelemetryEnabled()) {
            // The timestamp in the folder name keeps traces of different syncs apart, down to the
            // second.
            val currentTimestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Date())
            file = projectRoot
                .resolve("build").resolve("logs")
                .resolve("amper_${currentTimestamp}_sync")
                .resolve("amper-plugin-jaeger-trace.json")

            val exporter = JaegerJsonSpanExporter(file, "Amper", AmperBuild.mavenVersion, "amper")
            // Spans are buffered and exported in batches roughly one second apart, not written one
            // at a time.
            val processor = BatchSpanProcessor.builder(MySpanExporter(exporter))
                .setScheduleDelay(1.seconds.toJavaDuration())
                .build()

            tracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(processor)
                .build()
        } else {
            file = null
            // Spans from the no-op provider record nothing, so callers need no checks of their
            // own.
            tracerProvider = TracerProvider.noop()
        }
    }

    /**
     * Properties and init blocks run in declaration order, so tracerProvider is already assigned
     * when this line runs.
     */
    val tracer: Tracer = tracerProvider.get("Amper")

    suspend fun flushAndClose() {
        // Only the SDK provider has buffered spans to export. With telemetry off, this returns
        // without showing a notification.
        if (tracerProvider !is SdkTracerProvider) return

        try {
            // close flushes the batch processor and the exporter. The 15-second limit stops a
            // stuck export from holding up the caller, and a timeout throws into the catch below.
            withTimeout(15.seconds) {
                tracerProvider.close()
            }
            showInternalSyncFinishedNotification()
        } catch (e: Throwable) {
            LOG.warn("Failed to flush and close $file", e)
        }
    }

    private fun showInternalSyncFinishedNotification() {
        if (!isNotificationEnabled()) return

        // Errors while building or showing the notification are logged, not thrown.
        runCatching {
            val notification = Notification("Amper", "Amper Sync Finished", NotificationType.INFORMATION)
                .addAction(NotificationAction.createSimpleExpiring("Show telemetry log") { RevealFileAction.openFile(file!!) })
            NotificationsManager.getNotificationsManager().showNotification(notification, project)
        }.getOrLogException(LOG)
    }

    private fun isTelemetryEnabled(): Boolean {
        return Registry.`is`("amper.sync.telemetry")
    }

    private fun isNotificationEnabled(): Boolean {
        return Registry.`is`("amper.sync.show.internal.notification")
    }

    companion object {
        val LOG = logger<AmperTelemetrySession>()
    }
}

/**
 * Blocking variant: makeCurrent sets the span as the thread's current context while the operation
 * runs, so spans started inside become its children. That scope closes before the span ends.
 */
inline fun <T> amperSyncSpanBlocking(session: AmperSyncSession, details: String, operation: () -> T): T {
    val span = session.tracer.spanBuilder("Amper Sync: $details").startSpan()
    return try {
        span.makeCurrent().use {
            operation()
        }
    } catch (ce: CancellationException) {
        span.recordException(ce, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        throw ce
    } catch (t: Throwable) {
        span.recordException(t, Attributes.of(ExceptionAttributes.EXCEPTION_ESCAPED, true))
        span.setStatus(StatusCode.ERROR)
        throw t
    } finally {
        // The span ends on success, failure and cancellation alike, so it is always finished and
        // handed to the span processor.
        span.end()
    }
}

/**
 * Suspending variant: a thread-local current context could be lost when the coroutine resumes on
 * another thread, so the span is passed as a coroutine context element instead.
 */
suspend inline fun <T> amperSyncSpan(session: AmperSyncSession, details: String, crossinline operation: suspend () -> T): T {
    val span = session.tracer.spanBuilder("Amper Sync: $details").startSpan()
    return try {
        // Propagate the span as the current OpenTelemetry context into the coroutine
        withContext(Context.current().with(span).asContextElement()) {
            operation()
        }
    } catch (ce: CancellationException) {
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

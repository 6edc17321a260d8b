// Stand-in for the IDE host's Jaeger JSON exporter: collects finished spans and writes them as one
// Jaeger-style JSON trace file on flush and shutdown.
package com.intellij.platform.diagnostic.telemetry.exporters

import io.opentelemetry.sdk.trace.data.SpanData
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class JaegerJsonSpanExporter(
    private val file: Path,
    private val serviceName: String,
    private val serviceVersion: String? = null,
    private val serviceNamespace: String? = null,
) {
    private val spans = mutableListOf<SpanData>()

    suspend fun export(spans: Collection<SpanData>) {
        synchronized(this.spans) { this.spans += spans }
    }

    suspend fun flush() = write()

    suspend fun shutdown() = write()

    private fun String.json() = "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * Each call rewrites the file from every span collected so far, as the list is never cleared;
     * span attributes are not written, so no span carries tags.
     */
    private fun write() {
        val snapshot = synchronized(spans) { spans.toList() }
        val spanJson = snapshot.joinToString(",\n") { span ->
            val parent = span.parentSpanContext.takeIf { it.isValid }?.let {
                "[{\"refType\":\"CHILD_OF\",\"traceID\":${it.traceId.json()},\"spanID\":${it.spanId.json()}}]"
            } ?: "[]"
            "{\"traceID\":${span.traceId.json()},\"spanID\":${span.spanId.json()},\"operationName\":${span.name.json()}," +
                "\"processID\":\"p1\",\"references\":$parent," +
                "\"startTime\":${TimeUnit.NANOSECONDS.toMicros(span.startEpochNanos)}," +
                "\"duration\":${TimeUnit.NANOSECONDS.toMicros(span.endEpochNanos - span.startEpochNanos)}}"
        }
        val tags = listOfNotNull(serviceVersion?.let { "service.version" to it }, serviceNamespace?.let { "service.namespace" to it })
            .joinToString(",") { "{\"key\":${it.first.json()},\"type\":\"string\",\"value\":${it.second.json()}}" }
        Files.createDirectories(file.parent)
        Files.writeString(file, "{\"data\":[{\"traceID\":${(snapshot.firstOrNull()?.traceId ?: "").json()},\"spans\":[\n$spanJson\n]," +
            "\"processes\":{\"p1\":{\"serviceName\":${serviceName.json()},\"tags\":[$tags]}}}]}\n")
    }
}

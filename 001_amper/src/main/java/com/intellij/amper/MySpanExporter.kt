/*
 * Wraps a JaegerJsonSpanExporter as an OpenTelemetry SpanExporter that passes on only spans
 * lasting at least 10 ms. Export, flush and shutdown each run the wrapped exporter's call inside
 * runBlockingMaybeCancellable, which blocks the caller until that call finishes. Each of them then
 * reports success.
 */
package com.intellij.amper

import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.platform.diagnostic.telemetry.exporters.JaegerJsonSpanExporter
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration

internal class MySpanExporter(
    private val jaegerJsonSpanExporter: JaegerJsonSpanExporter,
) : SpanExporter {

    override fun export(spans: Collection<SpanData>): CompletableResultCode {
        // Filter out fast spans
        val longEnoughSpans = spans.filter { isSpanLongEnough(it) }

        // An empty filtered list is still handed to the wrapped exporter.
        runBlockingMaybeCancellable {
            jaegerJsonSpanExporter.export(longEnoughSpans)
        }
        // Success is reported even when every span was filtered out.
        return CompletableResultCode.ofSuccess()
    }

    /**
     * Filter out fast spans.
     */
    private fun isSpanLongEnough(data: SpanData): Boolean {
        // Duration is end minus start in epoch nanoseconds; a span from 1,000,000 to 12,000,000 ns
        // lasts 11 ms and is kept, while a 9 ms span is dropped.
        return (data.endEpochNanos - data.startEpochNanos) >= 10.milliseconds.toJavaDuration().toNanos()
    }

    override fun flush(): CompletableResultCode {
        runBlockingMaybeCancellable {
            jaegerJsonSpanExporter.flush()
        }
        return CompletableResultCode.ofSuccess()
    }

    override fun shutdown(): CompletableResultCode {
        runBlockingMaybeCancellable {
            jaegerJsonSpanExporter.shutdown()
        }
        return CompletableResultCode.ofSuccess()
    }
}

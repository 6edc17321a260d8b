// Stand-in for the IDE host's coroutine progress reporting: steps run their block and print their text.
package com.intellij.platform.util.progress

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/** Prints progress texts, indented by nesting depth, when the system property "amper.progress" is set. */
class ProgressReporter internal constructor(private val depth: Int) : AbstractCoroutineContextElement(ProgressReporter) {
    companion object Key : CoroutineContext.Key<ProgressReporter> {
        fun root() = ProgressReporter(0)
    }

    internal fun print(text: String?) {
        if (text != null && System.getProperty("amper.progress") != null) println("  ".repeat(depth) + "[progress] $text")
    }

    /**
     * The workload is ignored and no fraction is reported, unlike the IDE, where it advances the
     * progress fraction.
     */
    suspend fun <T> sizedStep(workload: Int, text: String? = null, action: suspend CoroutineScope.() -> T): T {
        print(text)
        return withContext(ProgressReporter(depth + 1)) { action() }
    }

    suspend fun <T> indeterminateStep(text: String? = null, action: suspend CoroutineScope.() -> T): T = sizedStep(0, text, action)
}

private suspend fun current(): ProgressReporter = currentCoroutineContext()[ProgressReporter] ?: ProgressReporter(0)

/**
 * The size is ignored, unlike the IDE, where it sets the total workload of the steps.
 */
suspend fun <T> reportProgress(size: Int = 100, action: suspend CoroutineScope.(reporter: ProgressReporter) -> T): T {
    val reporter = current()
    return coroutineScope { action(reporter) }
}

suspend fun <T> reportProgressScope(size: Int = 100, action: suspend CoroutineScope.(reporter: ProgressReporter) -> T): T =
    reportProgress(size, action)

suspend fun <T> withProgressText(text: String, action: suspend CoroutineScope.() -> T): T {
    current().print(text)
    return coroutineScope { action() }
}

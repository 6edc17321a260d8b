// Stand-in for the IDE host's tracking of project configuration work: jobs launched tracked can be
// awaited until the project is configured.
package com.intellij.platform.backend.observation

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val tracked = ConcurrentLinkedQueue<Job>()

fun CoroutineScope.launchTracked(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block).also { tracked += it }

object Observation {
    /** Waits for every tracked job, also those launched while waiting. */
    suspend fun awaitConfiguration() {
        while (true) (tracked.poll() ?: return).join()
    }
}

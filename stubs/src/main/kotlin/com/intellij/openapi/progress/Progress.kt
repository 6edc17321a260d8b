// Stand-in for the IDE host's blocking progress helpers and cancellation.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ProcessCanceledException(cause: Throwable? = null) : CancellationException(cause?.message),
    com.intellij.openapi.diagnostic.ControlFlowException

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

object ProgressManager {
    @JvmStatic fun checkCanceled() {}
    @JvmStatic fun getInstance() = this
}

// Stand-in for the IDE host's blocking progress helpers and cancellation.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

object ProgressManager {
    @JvmStatic fun checkCanceled() {}
    @JvmStatic fun getInstance() = this
}

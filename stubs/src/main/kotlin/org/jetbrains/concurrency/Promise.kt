// Stand-in for the IDE host's promises: a result (or error) set later, over a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.future.await

interface Promise<T> {
    /** Waits at most [timeoutMs] for the result; an error is thrown. */
    fun blockingGet(timeoutMs: Int): T?
}

open class AsyncPromise<T> : Promise<T> {
    internal val future = CompletableFuture<T?>()

    fun setResult(t: T?) {
        future.complete(t)
    }

    fun setError(error: Throwable) {
        future.completeExceptionally(error)
    }

    override fun blockingGet(timeoutMs: Int): T? = future.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
}

suspend fun <T> Promise<T>.await(): T? = (this as AsyncPromise<T>).future.await()

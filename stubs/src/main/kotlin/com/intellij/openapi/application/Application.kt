// Stand-in for the IDE host's application: the application-level services, one UI thread (EDT)
// and read/write actions that run their block.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

open class Application : ComponentManagerImpl() {
    open val isDispatchThread: Boolean get() = Thread.currentThread() == Edt.thread
    open val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test").toBoolean()

    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) return runnable.run()
        val done = java.util.concurrent.CompletableFuture<Unit>()
        Edt.post { runCatching { runnable.run() }.fold({ done.complete(Unit) }, { done.completeExceptionally(it) }) }
        done.get()
    }

    fun runReadAction(runnable: Runnable) = runnable.run()
}

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}

/** The single UI thread. A thread blocked in a modal wait keeps running the queued UI work. */
object Edt {
    private val queue = LinkedBlockingQueue<Runnable>()
    val thread: Thread = Thread({ while (true) runTask(queue.take()) }, "AWT-EventQueue-0").apply { isDaemon = true; start() }

    fun post(runnable: Runnable) = queue.put(runnable)

    private fun runTask(task: Runnable) = try {
        task.run()
    } catch (t: Throwable) {
        t.printStackTrace()
    }

    /** Runs queued UI work on the calling UI thread until [isDone] holds. */
    fun pumpUntil(isDone: () -> Boolean) {
        while (!isDone()) queue.poll(10, TimeUnit.MILLISECONDS)?.let(::runTask)
    }

    val dispatcher: CoroutineDispatcher = object : CoroutineDispatcher() {
        override fun isDispatchNeeded(context: CoroutineContext) = Thread.currentThread() != thread
        override fun dispatch(context: CoroutineContext, block: Runnable) = post(block)
        override fun toString() = "EDT"
    }
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Edt.dispatcher

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = kotlinx.coroutines.withContext(Dispatchers.EDT) { action() }

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runWriteAction(action: () -> T): T = action()

/** Runs [runnable] on the UI thread: at once when already there, else later. */
fun runInEdt(runnable: () -> Unit) {
    if (ApplicationManager.getApplication().isDispatchThread) runnable() else Edt.post(runnable)
}

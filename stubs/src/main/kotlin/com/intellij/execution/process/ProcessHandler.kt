// Stand-in for the IDE host's process handling: output kinds, a process handler whose text goes to
// the console (stdout here), and the OS process wrapper.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A handler reports its start, each piece of output tagged stdout or stderr, and its end to every
 * listener added to it.
 */
object ProcessOutputTypes {
    @JvmField val STDOUT: Key<*> = ProcessOutputType("stdout")
    @JvmField val STDERR: Key<*> = ProcessOutputType("stderr")
}

class ProcessOutputType(name: String) : Key<Any>(name) {
    companion object {
        @JvmStatic fun fromKey(key: Key<*>): ProcessOutputType = key as? ProcessOutputType ?: ProcessOutputTypes.STDOUT as ProcessOutputType
        @JvmStatic fun isStderr(key: Key<*>) = key == ProcessOutputTypes.STDERR
    }
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
    fun startNotified(event: ProcessEvent) {}
    fun processTerminated(event: ProcessEvent) {}
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()

    fun addProcessListener(listener: ProcessListener) { listeners += listener }

    open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

    open fun notifyTextAvailable(text: String, outputType: Key<*>) =
        listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

    protected fun notifyProcessTerminated(exitCode: Int) {
        listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
    }

    /**
     * Unlike the IDE's handler, which asks its subclass to stop the process, the base
     * destroyProcess here only reports exit code -1, and the base waitFor returns true at once.
     */
    open fun destroyProcess() = notifyProcessTerminated(-1)
    open fun waitFor(): Boolean = true
}

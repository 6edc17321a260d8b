// Stand-in for the IDE host's handlers of operating-system processes: the output is read line by
// line and handed to the listeners, the end is reported with the exit code.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

open class OSProcessHandler(commandLine: GeneralCommandLine) : ProcessHandler() {
    val process: Process = commandLine.createProcess()
    private val terminated = CountDownLatch(1)

    override fun startNotify() {
        super.startNotify()
        val readers = listOf(read(process.inputStream, ProcessOutputTypes.STDOUT), read(process.errorStream, ProcessOutputTypes.STDERR))
        thread(isDaemon = true) {
            readers.forEach { it.join() }
            notifyProcessTerminated(process.waitFor())
            terminated.countDown()
        }
    }

    private fun read(stream: InputStream, type: Key<*>) = thread(isDaemon = true) {
        stream.bufferedReader().lineSequence().forEach { notifyTextAvailable(it + "\n", type) }
    }

    override fun waitFor(): Boolean {
        terminated.await()
        return true
    }

    override fun destroyProcess() {
        process.destroy()
    }
}

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)

class CapturingProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
    /** Runs the process to its end and returns what it printed. */
    fun runProcess(): ProcessOutput {
        val stdout = StringBuffer()
        val stderr = StringBuffer()
        addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                (if (ProcessOutputType.isStderr(outputType)) stderr else stdout).append(event.text)
            }
        })
        startNotify()
        waitFor()
        return ProcessOutput(stdout.toString(), stderr.toString(), process.waitFor())
    }
}

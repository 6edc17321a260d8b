/*
 * Runs the project's Amper wrapper as an external process from the project base directory, either
 * as "task <name>" or as "tool <name> <args>", and suspends on the IO dispatcher until the process
 * exits. Both entry points return early, with null or a failure result, when the base path or the
 * wrapper script is missing. Cancelling the calling coroutine destroys the process through a job
 * completion handler. For tool runs, a listener scans the captured stdout after termination for a
 * log directory and puts its info.log, as a VirtualFile, into the result.
 */
package com.intellij.amper

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessAdapter
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

@OptIn(InternalCoroutinesApi::class)
suspend fun runAmperTask(project: Project, taskName: String): Int? {
    // Null here means the wrapper never ran, which callers can tell apart from a nonzero exit
    // code.
    val projectPath = NioPathUtil.toNioPathOrNull(project.basePath ?: return null) ?: return null
    val amperPath = projectPath.resolve(amperWrapperFileName())
    if (!Files.exists(amperPath)) {
        return null
    }

    val commandLine = GeneralCommandLine(amperPath.toString(), AMPER_COMMAND_TASK, taskName)
        .withWorkingDirectory(projectPath)

    val taskHandler = OSProcessHandler(commandLine).apply {
        startNotify()
    }

    return coroutineScope {
        withContext(Dispatchers.IO) {
            // kill the process when the coroutine gets cancelled
            coroutineContext.job.invokeOnCompletion(onCancelling = true) {
                if (it is CancellationException) {
                    taskHandler.destroyProcess()
                }
            }
            // runInterruptible lets coroutine cancellation interrupt the blocking waitFor call.
            val stoppedNormally = runInterruptible { taskHandler.waitFor() }
            if (!stoppedNormally) {
                coroutineContext.cancel()
            }
            // The process exit code becomes the function's result.
            taskHandler.process.exitValue()
        }
    }
}

@OptIn(InternalCoroutinesApi::class)
suspend fun runAmperTool(project: Project, toolName: String, args: Array<String>): RunAmperToolCommandResult {
    val projectPath = NioPathUtil.toNioPathOrNull(project.basePath ?: return FailureAmperToolCommandResult()) ?: return FailureAmperToolCommandResult()
    val amperPath = projectPath.resolve(amperWrapperFileName())
    if (!Files.exists(amperPath)) {
        return FailureAmperToolCommandResult()
    }

    val commandLine = GeneralCommandLine(amperPath.toString(), AMPER_COMMAND_TOOL, toolName, *args)
        .withWorkingDirectory(projectPath)
    // This is set from the listener's termination callback and read after waitFor returns.
    var logsFile: VirtualFile? = null

    val taskHandler = OSProcessHandler(commandLine).apply {
        // The listener is added before startNotify so that it captures stdout from the start.
        parseLogPath(this) { logsFile = it }
        startNotify()
    }

    return coroutineScope {
        withContext(Dispatchers.IO) {
            // kill the process when the coroutine gets cancelled
            coroutineContext.job.invokeOnCompletion(onCancelling = true) {
                if (it is CancellationException) {
                    taskHandler.destroyProcess()
                }
            }
            val stoppedNormally = runInterruptible { taskHandler.waitFor() }
            if (!stoppedNormally) {
                coroutineContext.cancel()
            }
            // Exit code 0 maps to success and any other code maps to failure; both results carry
            // the log file if one was found.
            if (taskHandler.process.exitValue() == 0) {
                SuccessAmperToolCommandResult(logsFile)
            } else {
                FailureAmperToolCommandResult(logsFile)
            }
        }
    }
}

private fun parseLogPath(handler: OSProcessHandler, callback: (VirtualFile) -> Unit) {
    handler.addProcessListener(object : CapturingProcessAdapter() {
        override fun processTerminated(event: ProcessEvent) {
            for (line in output.stdoutLines) {
                val logsPath = Regex("Logs are in file://(.*)").find(line)?.groups?.get(1)?.value ?: continue
                val path = Paths.get(logsPath)
                val infoPath = path.resolve("info.log")
                // Refreshing the VFS lets a freshly written file be found; if it is still absent,
                // the next line is tried.
                val infoLogFile = VirtualFileUtil.refreshAndFindVirtualFile(infoPath) ?: continue
                callback(infoLogFile)
                // Only the first line that yields an existing info.log is reported.
                break
            }
        }
    })
}

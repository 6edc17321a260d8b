/*
 * Sends sync messages to an ExternalSystemProcessHandler so that they appear as process output in
 * the sync console. The constructor wraps the caller's cancel callback in a stub task and hands
 * that task to the handler. Callers then push one message at a time through
 * sendTextAsProcessOutput. The message kind chooses the output stream and whether the text is
 * wrapped in ANSI color codes.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperConstants
import com.intellij.build.events.MessageEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Allows for basic sending of output into process handler which then will end up
 * in sync console.
 */
@Suppress("UnstableApiUsage")
internal class AmperExternalSystemProcessHandler(project: Project, projectRoot: Path, cancelAction: () -> Boolean) {
    /**
     * The handler needs a task to run, so this one is typed RESOLVE_PROJECT for the project root,
     * and a cancel from the handler reaches cancelAction.
     */
    private val stubTask = AmperExternalSystemStubTask(
        project,
        cancelAction,
        AmperConstants.systemId,
        ExternalSystemTaskType.RESOLVE_PROJECT,
        projectRoot.toString(),
    )
    val processHandler = ExternalSystemProcessHandler(stubTask, "Amper Sync")

    fun sendTextAsProcessOutput(message: String, kind: MessageEvent.Kind) {
        // Only ERROR goes to STDERR; warnings stay on STDOUT and are marked only by their color
        // code.
        val type = when (kind) {
            MessageEvent.Kind.WARNING -> ProcessOutputTypes.STDOUT
            MessageEvent.Kind.ERROR -> ProcessOutputTypes.STDERR
            MessageEvent.Kind.INFO -> ProcessOutputTypes.STDOUT
            MessageEvent.Kind.SIMPLE -> ProcessOutputTypes.STDOUT
            MessageEvent.Kind.STATISTICS -> ProcessOutputTypes.STDOUT
        }
        val messageWithColorCodes = wrapWithAnsiColor(message, kind)
        // A newline is added so that each call ends as its own console line.
        processHandler.notifyTextAvailable("$messageWithColorCodes\n", type)
    }

    private fun wrapWithAnsiColor(message: String, kind: MessageEvent.Kind): String {
        val colorCode = when (kind) {
            MessageEvent.Kind.ERROR -> "\u001B[31m"
            MessageEvent.Kind.WARNING -> "\u001B[33m"
            // INFO, SIMPLE and STATISTICS leave early with the text unchanged, so only ERROR and
            // WARNING get escape codes.
            MessageEvent.Kind.INFO -> return message
            MessageEvent.Kind.SIMPLE -> return message
            MessageEvent.Kind.STATISTICS -> return message
        }
        // The reset follows the text so the color does not carry over, for example ERROR "x"
        // becomes colorCode + "x" + reset.
        val resetCode = "\u001B[0m"
        return "$colorCode$message$resetCode"
    }
}

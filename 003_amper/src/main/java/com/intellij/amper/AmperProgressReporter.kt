/*
 * Collects the errors of one sync and sends all output through reportMessage, which each subclass
 * supplies. AmperSyncViewProgressReporter writes it to the build view's sync console. Errors land
 * in one synchronized list from four routes: reportError, recordError, build problems of level
 * Error, and stages that finish with FAILURE. finishAndReportResult reads that list at the end,
 * and hasFatalErrors can be checked between stages.
 */
package com.intellij.amper

import com.intellij.amper.project.sync.AmperExternalSystemProcessHandler
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncStage
import com.intellij.amper.project.sync.buildEventName
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource
import org.jetbrains.amper.problems.reporting.Level

/**
 * Reports what one sync does. Errors are recorded; a fatal one fails the stage it happens in.
 */
interface AmperProgressReporter {
    fun reportStart()
    fun reportMessage(message: String, kind: MessageEvent.Kind)
    fun reportError(message: String, description: String? = null, isFatal: Boolean = false, printException: Throwable? = null)
    fun reportException(e: Throwable)
    fun recordError(message: String, isException: Boolean)
    fun reportBuildProblem(problem: BuildProblem)
    /**
     * The returned label is what reportStageFinished takes as its label for the same stage.
     */
    fun reportStageStarted(stage: AmperSyncStage): String
    fun reportStageFinished(stage: AmperSyncStage, label: String, result: AmperSyncResult, message: String?)
    suspend fun <T> withChildProgress(title: String, block: suspend (AmperProgressReporter) -> T): T
    fun hasFatalErrors(): Boolean

    /**
     * Ends the report; true when the sync succeeded.
     */
    fun finishAndReportResult(): Boolean
    fun cancel(): Boolean
}

abstract class AmperProgressReporterBase : AmperProgressReporter {
    class Error(val message: String, val description: String?, val isFatal: Boolean)

    /**
     * Guarded by its own monitor. errors hands out a copy, so callers can iterate while other
     * threads keep recording.
     */
    private val recorded = mutableListOf<Error>()
    val errors: List<Error> get() = synchronized(recorded) { recorded.toList() }

    override fun reportError(message: String, description: String?, isFatal: Boolean, printException: Throwable?) {
        synchronized(recorded) { recorded += Error(message, description, isFatal) }
        reportMessage(if (description == null) message else "$message: $description", MessageEvent.Kind.ERROR)
        printException?.let { reportException(it) }
    }

    override fun reportException(e: Throwable) = reportMessage(e.stackTraceToString(), MessageEvent.Kind.ERROR)

    override fun recordError(message: String, isException: Boolean) {
        // isException becomes the isFatal flag. Recorded exceptions therefore make hasFatalErrors
        // true, while build problems and failed stages, which pass false, do not.
        synchronized(recorded) { recorded += Error(message, null, isException) }
    }

    /**
     * Prints "file:line:column: message"; problems of level Error also count as errors.
     */
    override fun reportBuildProblem(problem: BuildProblem) {
        val kind = when (problem.level) {
            Level.Error -> MessageEvent.Kind.ERROR
            Level.Warning -> MessageEvent.Kind.WARNING
            else -> MessageEvent.Kind.INFO
        }
        // Without a resolvable location the message is printed bare.
        val text = problem.location()?.let { "$it: ${problem.message}" } ?: problem.message
        reportMessage(text, kind)
        if (kind == MessageEvent.Kind.ERROR) recordError(text, isException = false)
    }

    override fun reportStageStarted(stage: AmperSyncStage): String = stage.buildEventName.also {
        reportMessage(it, MessageEvent.Kind.INFO)
    }

    /**
     * A failed stage is recorded as an error, so the sync it ends fails.
     */
    override fun reportStageFinished(stage: AmperSyncStage, label: String, result: AmperSyncResult, message: String?) {
        // Only FAILURE is recorded as an error. Any other result that is not SUCCESS is still
        // printed at error level but leaves the outcome unchanged. For example, label "Resolve"
        // with message "timeout" prints "Resolve: FAILURE (timeout)".
        if (result == AmperSyncResult.SUCCESS) return
        val text = "$label: $result" + (message?.let { " ($it)" } ?: "")
        if (result == AmperSyncResult.FAILURE) recordError(text, isException = false)
        reportMessage(text, MessageEvent.Kind.ERROR)
    }

    /**
     * There is no nested progress: the block gets this reporter, so its errors go into the same
     * list.
     */
    override suspend fun <T> withChildProgress(title: String, block: suspend (AmperProgressReporter) -> T): T = block(this)

    override fun hasFatalErrors(): Boolean = errors.any { it.isFatal }

    private fun BuildProblem.location(): String? = when (val source = source) {
        is PsiBuildProblemSource -> source.psiElement?.let { element ->
            val file = element.containingFile?.virtualFile ?: return@let null
            // Without a loaded document, the file path alone is given.
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return@let file.path
            val line = document.getLineNumber(element.textOffset)
            "${file.path}:${line + 1}:${element.textOffset - document.getLineStartOffset(line) + 1}"
        }
        is FileBuildProblemSource -> source.file.toString()
        else -> null
    }
}

/**
 * Writes the sync output to the sync console of the build view, through its process handler.
 */
class AmperSyncViewProgressReporter(project: Project, private val projectRoot: Path) : AmperProgressReporterBase() {
    /**
     * The handler calls back into cancel when the user stops the process.
     */
    private val console = AmperExternalSystemProcessHandler(project, projectRoot) { cancel() }

    override fun reportStart() = reportMessage("Amper sync: $projectRoot", MessageEvent.Kind.INFO)

    override fun reportMessage(message: String, kind: MessageEvent.Kind) = console.sendTextAsProcessOutput(message, kind)

    override fun finishAndReportResult(): Boolean {
        // Any recorded error fails the sync, fatal or not, so an error-level build problem is
        // enough.
        val success = errors.isEmpty()
        reportMessage("Amper sync finished: " + if (success) "SUCCESS" else "FAILURE", MessageEvent.Kind.INFO)
        return success
    }

    override fun cancel(): Boolean {
        // Only a message is printed; no running work is interrupted here, and it always reports
        // true.
        reportMessage("Amper sync cancelled", MessageEvent.Kind.INFO)
        return true
    }
}

/*
 * Adapts the ProblemReporter interface so that build problems reported during project sync are
 * passed on to an AmperProgressReporter.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporter
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.ProblemReporter

class AmperSyncProblemReporter(
    private val progressReporter: AmperProgressReporter,
) : ProblemReporter {
    /**
     * Passes each problem through unchanged, with no filtering or deduplication, so every call
     * yields one progress report.
     */
    override fun reportMessage(message: BuildProblem) {
        progressReporter.reportBuildProblem(message)
    }
}

package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporter
import com.intellij.amper.AmperSyncViewProgressReporter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Creates the reporter of one sync. An application service, so tests can register their own.
 */
interface AmperProgressReporterFactory {
    fun createProgressReporter(project: Project, projectRoot: Path, explicitReload: Boolean): AmperProgressReporter

    companion object {
        fun getInstance(): AmperProgressReporterFactory =
            ApplicationManager.getApplication().getService(AmperProgressReporterFactory::class.java)
    }
}

/**
 * Reports sync progress to the sync console of the build view.
 */
class AmperSyncViewProgressReporterFactory : AmperProgressReporterFactory {
    override fun createProgressReporter(project: Project, projectRoot: Path, explicitReload: Boolean): AmperProgressReporter =
        AmperSyncViewProgressReporter(project, projectRoot)
}

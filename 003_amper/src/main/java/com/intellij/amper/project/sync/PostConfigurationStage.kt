package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.platform.diagnostic.telemetry.helpers.useWithScope
import com.intellij.platform.util.progress.ProgressReporter

internal class PostConfigurationStage(
    private val session: AmperSyncSession,
    private val manager: AmperSyncManager,
) {
    suspend fun run(reporter: ProgressReporter) {
        // This stage counts as 5 units of the enclosing reporter's total work, so it should match
        // the sizing used by the other sync stages.
        reporter.sizedStep(5, AmperBundle.message("sync.stage.post.configuration.progress.text")) {
            // Runs the contributors inside a tracing span for this sync stage
            session.tracer.spanBuilder("Amper Sync: " + "POST_CONFIGURATION").useWithScope {
                AmperPostConfigurationContributor.contribute(manager.project)
            }
        }
    }
}

package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporter
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one sync stage through performStage and returns its Boolean result unchanged.
 */
private class PerformSyncStagesSpanBlock(
    val span: Span,
    val stage: AmperSyncStage,
    val manager: AmperSyncManager,
    val descriptor: AmperSyncTaskDescriptor,
    val storage: MutableEntityStorage,
    val progressReporter: ProgressReporter,
    val amperProgressReporter: AmperProgressReporter,
    val session: AmperSyncSession,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val result = performStage(
            stage,
            manager.project,
            descriptor,
            storage,
            progressReporter,
            amperProgressReporter,
            session,
        ) {
            // Callback given to performStage; reports this stage's success to the manager with the
            // same storage passed to the stage.
            manager.performSyncStagesSuccess(storage, stage)
        }
        return result
    }
}

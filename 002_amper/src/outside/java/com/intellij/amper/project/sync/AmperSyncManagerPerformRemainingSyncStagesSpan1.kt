package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan1(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    // Only the project is taken from the manager; the builder and reporter pass through unchanged
    // to projectStructure.
    projectStructure(manager.project, task, builder, syncProgressReporter, session)
}

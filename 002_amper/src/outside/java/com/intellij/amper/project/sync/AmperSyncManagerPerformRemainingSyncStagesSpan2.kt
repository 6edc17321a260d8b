package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan2(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    // Receives the same builder and reporter as the other stages, so local dependencies share
    // their storage and progress.
    localDependencies(manager.project, task, builder, syncProgressReporter, session)
}

package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan3(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    // External dependencies get the caller's builder and reporter as is; only the project comes
    // from the manager.
    externalDependencies(manager.project, task, builder, syncProgressReporter, session)
}

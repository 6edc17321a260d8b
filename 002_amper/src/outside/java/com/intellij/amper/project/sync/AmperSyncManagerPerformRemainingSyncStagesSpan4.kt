package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private suspend fun CoroutineScope.performRemainingSyncStagesSpan4(
    span: Span,
    manager: AmperSyncManager,
    task: AmperSyncTaskDescriptor,
    builder: MutableEntityStorage,
    syncProgressReporter: ProgressReporter,
    session: AmperSyncSession
) {
    // Post-configuration works on the same builder and reporter as the earlier stages, taking just
    // the manager's project.
    postConfiguration(manager.project, task, builder, syncProgressReporter, session)
}

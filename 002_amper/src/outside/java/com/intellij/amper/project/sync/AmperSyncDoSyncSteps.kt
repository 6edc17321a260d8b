package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.reportProgress

import kotlinx.coroutines.CoroutineScope

internal suspend fun AmperSyncManager.amperSyncDoSyncSteps(
    syncProgress: AmperSyncProgress,
    task: AmperSyncTaskDescriptor,
    session: AmperSyncSession,
    scope: CoroutineScope,
) {
    // The reporter exists only for this block, so every sync stage runs inside it.
    reportProgress { progressReporter ->
        amperSyncDoSyncProgress(syncProgress, task, session, scope, progressReporter)
    }
}

package com.intellij.amper.project.sync

import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.MutableEntityStorage

/**
 * Returns readModel's result unchanged; false makes the caller skip the remaining sync stages.
 */
internal suspend fun AmperSyncManager.amperSyncDoSyncReadModelSpan(
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
): Boolean = readModel(project, task, storage, progressReporter, session)

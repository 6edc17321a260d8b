package com.intellij.amper.project.sync

import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.diagnostic.telemetry.helpers.useWithScope
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.entities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun performStage(
    stage: AmperSyncStage,
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
    check: (EntityStorage) -> Boolean = { true },
): Boolean {
    return progressReporter.sizedStep(stage.size, stage.displayName) {
        val context = AmperSyncContext(stage, project, task.projectRoot, storage, task, session)
        AmperSyncContributor.contribute(context)

        // The check runs after the contributors have filled storage but before anything reaches
        // the workspace model, so a failed check returns false and publishes nothing from this
        // stage.
        if (!check(storage)) {
            return@sizedStep false
        }

        // The storage is pushed into the workspace model here only when applyIncrementally is set;
        // otherwise this stage leaves the workspace model untouched.
        if (task.applyIncrementally) {
            // Propagate the changes to WSM incrementally
            project.workspaceModel.update("Amper ${stage.name}") { model ->
                model.replaceBySource({ it is AmperEntitySource }, storage)
            }
        }

        true
    }
}

internal suspend fun preview(
    project: Project,
    task: AmperSyncTaskDescriptor,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    session.tracer.spanBuilder("Amper Sync: Preview").useWithScope {
        // Start from an empty storage rather than from the current one
        val storage = MutableEntityStorage.create()

        // The stage runs on the EDT, and its result is ignored because the default check always
        // passes.
        withContext(Dispatchers.EDT) {
            performStage(
                stage = AmperSyncStage.PREVIEW,
                project = project,
                task = task,
                storage = storage,
                progressReporter = progressReporter,
                session = session,
            )
        }
    }
}

internal suspend fun readModel(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
): Boolean {
    return performStage(
        stage = AmperSyncStage.READ_MODEL,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
        check = {
            storage.entities<AmperModelEntity>().firstOrNull() != null
        },
    )
}

internal suspend fun projectStructure(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.PROJECT_STRUCTURE,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

internal suspend fun localDependencies(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.LOCAL_DEPENDENCIES,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

internal suspend fun externalDependencies(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.EXTERNAL_DEPENDENCIES,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

internal suspend fun postConfiguration(
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    session: AmperSyncSession,
) {
    performStage(
        stage = AmperSyncStage.POST_CONFIGURATION,
        project = project,
        task = task,
        storage = storage,
        progressReporter = progressReporter,
        session = session,
    )
}

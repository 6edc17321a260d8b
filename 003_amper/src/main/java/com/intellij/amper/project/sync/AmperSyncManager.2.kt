package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperProgressReporter
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperIdeStateEntity
import com.intellij.amper.project.entities.AmperIdeStateEntitySource
import com.intellij.amper.project.entities.createAmperIdeStateEntity
import com.intellij.amper.project.entities.modifyAmperIdeStateEntity
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.workspace.jps.JpsProjectFileEntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.entities
import com.intellij.workspaceModel.ide.toPath
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun performStage(
    stage: AmperSyncStage,
    project: Project,
    task: AmperSyncTaskDescriptor,
    storage: MutableEntityStorage,
    progressReporter: ProgressReporter,
    amperProgressReporter: AmperProgressReporter,
    session: AmperSyncSession,
    checkValid: () -> Boolean = { true },
): Boolean {
    return amperProgressReporter.withChildProgress(stage.buildEventName) { childReporter ->
        progressReporter.sizedStep(workload = stage.size, text = stage.progressText) {
            val context = AmperSyncContext(
                syncStage = stage,
                project = project,
                projectRoot = task.projectRoot,
                builder = storage,
                syncTask = task,
                session = session,
                progressReporter = childReporter,
            )
            AmperSyncContributor.contribute(context)
            // Returning false here leaves the contributions in storage but never commits them to
            // the workspace model.
            if (!checkValid() || amperProgressReporter.hasFatalErrors()) return@sizedStep false
            updateWorkspaceModel(project, storage, stage, task.projectRoot)
            true
        }
    }
}

private suspend fun updateWorkspaceModel(
    project: Project,
    newStorage: MutableEntityStorage,
    currentStage: AmperSyncStage,
    projectRoot: Path
) {
    // If the storage holds no state entity, a new one is added. Otherwise the single existing one
    // is updated to the stage just finished.
    val previousStage = newStorage.entities<AmperIdeStateEntity>().singleOrNull()
    if (previousStage == null) {
        val entity = newStorage addEntity createAmperIdeStateEntity(currentStage, AmperIdeStateEntitySource())
    } else {
        newStorage.modifyAmperIdeStateEntity(previousStage) {
            this.lastCompletedSyncStage = currentStage
        }
    }
    // Freshness is judged against the committed snapshot, not against the storage being built.
    val lastSyncEntity = project.workspaceModel.currentSnapshot.entities<AmperIdeStateEntity>().singleOrNull()
    val currentStageIsFresher = lastSyncEntity == null || lastSyncEntity.lastCompletedSyncStage <= currentStage
    // A stage older than the one already committed is not applied, so a late earlier stage cannot
    // roll the model back. EXTERNAL_DEPENDENCIES is the exception and is always applied.
    if (!currentStageIsFresher && currentStage != AmperSyncStage.EXTERNAL_DEPENDENCIES) return
    // Only entities whose source is an AmperEntitySource are swapped for those in newStorage.
    // Entities from other sources stay as they are.
    project.workspaceModel.update("Amper ${currentStage.name}") { entityStorage ->
        entityStorage.replaceBySource({ it is AmperEntitySource }, newStorage)
        removeDefaultIntelliJContentRootIfNeeded(entityStorage, projectRoot)
    }
}

private fun removeDefaultIntelliJContentRootIfNeeded(
    entityStorage: MutableEntityStorage,
    projectRoot: Path,
) {
    val jpsContentRootEntities = entityStorage.entitiesBySource { it is JpsProjectFileEntitySource.FileInDirectory }
    val entitiesToRemove = jpsContentRootEntities.filter {
        // Entities without a file URL are kept.
        val path = it.entitySource.virtualFileUrl?.toPath() ?: return@filter false
        path.startsWith(projectRoot)
    }.toList()
    // The entity is removed only when exactly one matches. With two or more matches, nothing is
    // touched.
    when (entitiesToRemove.size) {
        0 -> Unit // Just nothing to do.
        1 -> entityStorage.removeEntity(entitiesToRemove.single())
    }
}

private suspend fun preview(
    project: Project,
    task: AmperSyncTaskDescriptor,
    progressReporter: ProgressReporter,
    amperProgressReporter: AmperProgressReporter,
    session: AmperSyncSession,
): Boolean {
    return session.amperSyncSpan("PREVIEW") {
        // Each preview starts from empty storage and does not inherit entities from earlier runs.
        val storage = MutableEntityStorage.create()
        // The preview stage runs on the EDT.
        withContext(Dispatchers.EDT) {
            performStage(AmperSyncStage.PREVIEW, project, task, storage, progressReporter, amperProgressReporter, session)
        }
    }
}

fun wasStagePerformedBefore(stage: AmperSyncStage, project: Project): Boolean {
    val lastSyncEntity = project.workspaceModel.currentSnapshot.entities<AmperIdeStateEntity>().singleOrNull()
    // Stages are ordered, so a later completed stage also counts as having performed every earlier
    // one.
    return lastSyncEntity != null && lastSyncEntity.lastCompletedSyncStage >= stage
}

val AmperSyncStage.buildEventName: String
    get() = when (this) {
        AmperSyncStage.PREVIEW -> AmperBundle.message("sync.stage.preview.name")
        AmperSyncStage.READ_MODEL -> AmperBundle.message("sync.stage.read.model.name")
        AmperSyncStage.PROJECT_STRUCTURE -> AmperBundle.message("sync.stage.project.structure.name")
        AmperSyncStage.LOCAL_DEPENDENCIES -> AmperBundle.message("sync.stage.local.dependencies.name")
        AmperSyncStage.EXTERNAL_DEPENDENCIES -> AmperBundle.message("sync.stage.external.dependencies.name")
        AmperSyncStage.CONFIGURE_PLUGINS -> AmperBundle.message("sync.stage.configure.plugins.name")
    }

val AmperSyncStage.progressText: String
    get() = when (this) {
        AmperSyncStage.PREVIEW -> AmperBundle.message("sync.stage.preview.progress.text")
        AmperSyncStage.READ_MODEL -> AmperBundle.message("sync.stage.read.model.progress.text")
        AmperSyncStage.PROJECT_STRUCTURE -> AmperBundle.message("sync.stage.project.structure.progress.text")
        AmperSyncStage.LOCAL_DEPENDENCIES -> AmperBundle.message("sync.stage.local.dependencies.progress.text")
        AmperSyncStage.EXTERNAL_DEPENDENCIES -> AmperBundle.message("sync.stage.external.dependencies.progress.text")
        AmperSyncStage.CONFIGURE_PLUGINS -> AmperBundle.message("sync.stage.configure.plugins.progress.text")
    }

package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporter
import com.intellij.amper.AmperTelemetrySession
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.MutableEntityStorage
import io.opentelemetry.api.trace.Tracer
import java.nio.file.Path
import org.jetbrains.amper.frontend.Model

/**
 * What one stage hands to the contributors: the storage being built and the session it belongs to.
 */
class AmperSyncContext(
    syncStage: AmperSyncStage,
    val project: Project,
    projectRoot: Path,
    builder: MutableEntityStorage,
    val syncTask: AmperSyncTaskDescriptor,
    val session: AmperSyncSession,
    val progressReporter: AmperProgressReporter,
) {
    val stage: AmperSyncStage = syncStage
    val projectPath: Path = projectRoot
    val storage: MutableEntityStorage = builder

    /**
     * The model that READ_MODEL stored, or null before that stage or when it read nothing.
     */
    val model: AmperModel?
        get() = storage.entities(AmperModelEntity::class.java).firstOrNull()?.model
}

/**
 * One sync run: its telemetry and the frontend model read by READ_MODEL.
 */
class AmperSyncSession(val project: Project, val task: AmperSyncTaskDescriptor) {
    private val telemetry = AmperTelemetrySession(project, task.projectRoot)

    val tracer: Tracer get() = telemetry.tracer

    lateinit var model: Model

    suspend fun syncFinished() = telemetry.flushAndClose()

    override fun toString() = "AmperSyncSession(task=${task.id}, root=${task.projectRoot})"
}

/**
 * Contributes entities to the storage of each sync stage; registered in plugin.xml.
 */
interface AmperSyncContributor {
    suspend fun contribute(context: AmperSyncContext)

    companion object {
        val EP_NAME = ExtensionPointName<AmperSyncContributor>("com.intellij.amper.syncContributor")

        suspend fun contribute(context: AmperSyncContext) {
            for (contributor in EP_NAME.extensionList) contributor.contribute(context)
        }
    }
}

/**
 * A contributor with one function per stage; the stage of the context picks the one that runs.
 */
interface AmperStagedSyncContributor : AmperSyncContributor {
    suspend fun preview(context: AmperSyncContext) {}
    suspend fun readModel(context: AmperSyncContext) {}
    suspend fun projectStructure(context: AmperSyncContext) {}
    suspend fun localDependencies(context: AmperSyncContext) {}
    suspend fun externalDependencies(context: AmperSyncContext) {}
    suspend fun configurePlugins(context: AmperSyncContext) {}

    override suspend fun contribute(context: AmperSyncContext) = when (context.stage) {
        AmperSyncStage.PREVIEW -> preview(context)
        AmperSyncStage.READ_MODEL -> readModel(context)
        AmperSyncStage.PROJECT_STRUCTURE -> projectStructure(context)
        AmperSyncStage.LOCAL_DEPENDENCIES -> localDependencies(context)
        AmperSyncStage.EXTERNAL_DEPENDENCIES -> externalDependencies(context)
        AmperSyncStage.CONFIGURE_PLUGINS -> configurePlugins(context)
    }
}

/**
 * Runs after a successful sync, on the committed model; registered in plugin.xml.
 */
interface AmperPostConfigurationContributor {
    suspend fun contribute(project: Project)

    companion object {
        val EP_NAME = ExtensionPointName<AmperPostConfigurationContributor>("com.intellij.amper.postConfigurationContributor")

        suspend fun contribute(project: Project) {
            for (contributor in EP_NAME.extensionList) contributor.contribute(project)
        }
    }
}

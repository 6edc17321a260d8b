/*
 * Reads the Amper project model during sync and stores it in the workspace model as an entity.
 * readModel first calls doRead, which finds the standalone project context and builds the model
 * inside a read action with progress text, sending problems to the sync session. If doRead returns
 * null the step ends without changes. Otherwise the model is set on the session before doConvert
 * adds an AmperModelEntity for it to the mutable storage.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.amper.project.entities.AmperModelEntitySource
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.util.progress.withProgressText
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import java.nio.file.Path
import org.jetbrains.amper.core.getOrNull
import org.jetbrains.amper.core.messages.ProblemReporter
import org.jetbrains.amper.core.messages.ProblemReporterContext
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.aomBuilder.SchemaBasedModelImport
import org.jetbrains.amper.frontend.project.StandaloneAmperProjectContext

/**
 * Reads Amper model as an IDEA-compatible Amper entity.
 */
class AmperReadModelSyncContributor : AmperStagedSyncContributor {
    suspend override fun readModel(context: AmperSyncContext) {
        // A null result means no project context was found, the import gave no model, or an
        // IllegalStateException was caught; in each case neither the session nor the storage is
        // changed.
        val amperModel = doRead(context) ?: return
        context.session.model = amperModel
        doConvert(context.project, context.projectPath, context.storage, amperModel)
    }

    private suspend fun doRead(context: AmperSyncContext): Model? {
        val problemReporter = AmperSyncProblemReporter(context.session)
        // Wraps the session-backed reporter so the frontend lookups and import below report their
        // problems into the sync session.
        val problemReporterContext = object : ProblemReporterContext {
            override val problemReporter: ProblemReporter = problemReporter
        }
        return withProgressText(AmperBundle.message("sync.model.progress.title")) {
            readAction {
                try {
                    val projectContext = context.session.amperSyncSpanBlocking("Amper Sync: read model: find project context") {
                        StandaloneAmperProjectContext.find(
                            problemReporterContext,
                            context.projectPath,
                            context.project
                        )
                    }
                    if (projectContext != null) {
                        context.session.amperSyncSpanBlocking("Amper Sync: read model: get model") {
                            getOrNull(SchemaBasedModelImport.getModel(problemReporterContext, projectContext))
                        }
                    } else {
                        // Logged as an error, while caught exceptions below are only warned about
                        // and recorded as fatal sync errors.
                        LOG.error("Cannot import this project as a standalone Amper project: no module file nor project file was found in the project directory or above.")
                        null
                    }
                } catch (e: IllegalStateException) {
                    // Control-flow exceptions are rethrown so they are not recorded as sync
                    // failures.
                    if (e is ControlFlowException) throw e
                    // Falls back to the exception's class name when it has no message, so the
                    // fatal error always has text.
                    val message = e.message ?: e.javaClass.simpleName
                    context.session.syncProgress.reportException(e)
                    context.session.syncProgress.recordFatalError(message)
                    LOG.warn(e)
                    null
                }
            }
        }
    }

    /**
     * Both the converted model and the project URL use the workspace model's
     * VirtualFileUrlManager.
     */
    private fun doConvert(project: Project, projectPath: Path, storage: MutableEntityStorage, amperModel: Model) {
        val vfuManager = project.workspaceModel.getVirtualFileUrlManager()
        val ijModel = amperModel.toIJModel(vfuManager)
        val projectVFU = projectPath.toVirtualFileUrl(vfuManager)
        // The entity source carries the project directory URL.
        storage.addEntity(AmperModelEntity(ijModel, AmperModelEntitySource(projectVFU)))
    }

    companion object {
        private val LOG = Logger.getInstance(AmperReadModelSyncContributor::class.java)
    }
}

package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperProjectContextService
import com.intellij.amper.AmperProjectContextWithDiagnostics
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.amper.project.entities.AmperModelEntitySource
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.getWorkspaceModel
import com.intellij.platform.util.progress.withProgressText
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import io.opentelemetry.api.trace.StatusCode
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.aomBuilder.readProjectModel
import org.jetbrains.amper.problems.reporting.NoopProblemReporter
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Sync stage that reads the Amper project model, stores it in the session, and adds it to the
 * workspace storage as an entity.
 */
internal class AmperReadModelSyncContributor : AmperStagedSyncContributor {
    override suspend fun readModel(context: AmperSyncContext) {
        // A null result means the model could not be read and the cause was already logged or
        // reported, so nothing is stored.
        val model = doRead(context) ?: return
        context.session.model = model
        doConvert(context.project, context.projectPath, context.storage, model)
    }

    private suspend fun doRead(context: AmperSyncContext): Model? {
        val problemReporter = AmperSyncProblemReporter(context.project, context.session)
        // Run cancellable in the global model read action
        return withProgressText(AmperBundle.message("sync.model.progress.title")) {
            readAction {
                try {
                    val projectContextWithDiagnostics: AmperProjectContextWithDiagnostics = run {
                        val span = context.session.tracer.spanBuilder("Amper Sync: Find project context").startSpan()
                        try {
                            span.makeCurrent().use {
                                AmperProjectContextService.getInstance(context.project).getContextWithDiagnostics()
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            span.setStatus(StatusCode.ERROR)
                            throw t
                        } finally {
                            span.end()
                        }
                    }
                    // Diagnostics are reported before the null check, so the user also sees them
                    // when no project context is found.
                    projectContextWithDiagnostics.diagnostics.forEach(problemReporter::reportMessage)
                    val projectContext = projectContextWithDiagnostics.context
                    if (projectContext == null) {
                        LOG.error("Cannot import this project as a standalone Amper project: no module file nor project file was found in the project directory or above.")
                        return@readAction null
                    }

                    val model: Model = run {
                        val span = context.session.tracer.spanBuilder("Amper Sync: Get model").startSpan()
                        try {
                            span.makeCurrent().use {
                                // Problems found while building the model are discarded here
                                // rather than reported to the sync session.
                                with(NoopProblemReporter) {
                                    readProjectModel(projectContext, emptyList())
                                }
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            span.setStatus(StatusCode.ERROR)
                            throw t
                        } finally {
                            span.end()
                        }
                    }
                    model
                } catch (e: IllegalStateException) {
                    // Exceptions that Logger.shouldRethrow flags still propagate. Any other
                    // IllegalStateException ends this stage with a recorded error and a null
                    // model.
                    if (Logger.shouldRethrow(e)) throw e
                    // The message may be null, so the simple class name is used instead, e.g.
                    // "IllegalStateException".
                    val details = e.message ?: e::class.java.simpleName
                    context.session.progressReporter.reportException(e)
                    context.session.progressReporter.recordError(details, isException = true)
                    LOG.warn(e)
                    null
                }
            }
        }
    }

    private fun doConvert(project: Project, projectPath: Path, storage: MutableEntityStorage, model: Model) {
        val ijModel = model.toIJModel(project.workspaceModel.getVirtualFileUrlManager())

        // The entity source is tied to the project path's URL.
        val moduleFile = projectPath.toVirtualFileUrl(project.workspaceModel.getVirtualFileUrlManager())
        storage.addEntity(AmperModelEntity.create(
            model = ijModel,
            entitySource = AmperModelEntitySource(moduleFile)
        ))
    }

    companion object {
        private val LOG = logger<AmperReadModelSyncContributor>()
    }
}

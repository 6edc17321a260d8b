/*
 * Registers the outputs of plugin tasks as generated source or resource roots in the workspace
 * model during staged Amper sync. configurePlugins may wait for smart mode, then reads the model
 * with plugins, reporting plugin-related diagnostics on the way. It then walks each module's
 * plugin tasks and, for every output that carries a mark, adds that path as a root to the matching
 * fragment's module. All writes go to context.storage, and fragments not found there are skipped.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperModelService
import com.intellij.amper.getAmperProjectContext
import com.intellij.amper.project.entities.AmperFragmentEntity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.waitForSmartMode
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.workspace.jps.entities.modifyContentRootEntity
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JavaSourceRootTypeUtils

import java.nio.file.Path

import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.plugins.GeneratedPathKind
import org.jetbrains.amper.frontend.plugins.TaskFromPluginDescription

class AmperModelWithPluginsSyncContributor : AmperStagedSyncContributor {
    override suspend fun configurePlugins(context: AmperSyncContext) {
        // Plugin module files are present: wait for smart mode before reading the model.
        if (context.project.getAmperProjectContext()?.pluginsModuleFiles?.isNotEmpty() == true) {
            context.project.waitForSmartMode()
        }

        // A null model ends the stage with no roots added, though the diagnostics have already
        // been reported.
        val model = readModelAndReportDiagnostics(context) ?: return

        val virtualFileUrlManager = context.project.workspaceModel.getVirtualFileUrlManager()
        model.modules.forEach { module ->
            val moduleUrl = module.source.moduleDir.toVirtualFileUrl(virtualFileUrlManager)
            module.tasksFromPlugins.forEach { task ->
                task.outputs.forEach { (path, markToAdd) ->
                    if (markToAdd != null) {
                        addMarkToGeneratedSources(context, moduleUrl, markToAdd, path, virtualFileUrlManager)
                    }
                }
            }
        }
    }

    /**
     * Get amper model 'with plugins' and report all plugin-related diagnostics.
     */
    private suspend fun readModelAndReportDiagnostics(context: AmperSyncContext): Model? {
        val problemReporter = AmperSyncProblemReporter(context.progressReporter)

        // The span covers only the model retrieval, not the diagnostic reporting.
        val modelWithDiagnostics = context.session.tracer.spanBuilder("Amper Sync: Get model with plugins").use {
            readAction {
                AmperModelService.getInstance(context.project).getModelWithDiagnostics()
            }
        }
        for (problem in modelWithDiagnostics.diagnostics) {
            // Each diagnostic gets its own read action, and those that are not plugin-related are
            // dropped.
            readAction {
                if (problem.isPluginRelated()) {
                    problemReporter.reportMessage(problem)
                }
            }
        }
        return modelWithDiagnostics.model
    }

    private fun addMarkToGeneratedSources(
        context: AmperSyncContext,
        moduleUrl: VirtualFileUrl,
        mark: TaskFromPluginDescription.OutputMark,
        path: Path,
        virtualFileUrlManager: VirtualFileUrlManager,
    ) {
        val storage = context.storage
        // The first fragment whose module URL and name both match wins; with no match the mark is
        // ignored.
        val amperFragmentEntity = storage.entities(AmperFragmentEntity::class.java).find {
            it.fragment.moduleUrl == moduleUrl && it.fragment.name == mark.associateWith.name
        } ?: return
        // Only the first content root receives the new root, and a module without content roots
        // gets nothing.
        val firstContentRoot = amperFragmentEntity.module.contentRoots.firstOrNull() ?: return
        val pathUrl = path.toVirtualFileUrl(virtualFileUrlManager)

        val sourceRootTypeId = if (amperFragmentEntity.fragment.isTest) JavaSourceRootTypeUtils.JAVA_TEST_ROOT_ENTITY_TYPE_ID
        else JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID

        val resourceRootTypeId = if (amperFragmentEntity.fragment.isTest) JavaSourceRootTypeUtils.JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID
        else JavaSourceRootTypeUtils.JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID

        // For example, a JvmResources mark on a test fragment yields
        // JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID.
        val sourceRootType = when (mark.kind) {
            GeneratedPathKind.KotlinSources, GeneratedPathKind.JavaSources -> sourceRootTypeId
            GeneratedPathKind.JvmResources -> resourceRootTypeId
        }
        context.storage.modifyContentRootEntity(firstContentRoot) {
            this.addSourceRoot(sourceRootType, pathUrl, generated = true)
        }
    }
}

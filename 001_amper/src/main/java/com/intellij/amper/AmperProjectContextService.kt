/*
 * Finds the project's root directory, builds a standalone project context from it, and then reads
 * the project model on top of that context, collecting build problems at each stage. The model
 * service asks the context service first, so the lookup problems always reach the caller, and the
 * model problems are added after them. Each call starts fresh reporters and redoes the lookup. The
 * two extension functions are shortcuts that drop the diagnostics.
 */
package com.intellij.amper

import com.intellij.amper.plugins.AmperPluginDataProvider
import com.intellij.amper.plugins.getPluginData
import com.intellij.amper.project.AmperProjectManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.aomBuilder.readProjectModel
import org.jetbrains.amper.frontend.project.AmperProjectContext
import org.jetbrains.amper.frontend.project.StandaloneAmperProjectContext
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.CollectingProblemReporter

data class AmperProjectContextWithDiagnostics(val context: AmperProjectContext?, val diagnostics: List<BuildProblem>)

data class AmperModelWithDiagnostics(val model: Model?, val diagnostics: List<BuildProblem>)

/**
 * Finds the build tool's project context of the linked project root.
 */
@Service(Service.Level.PROJECT)
class AmperProjectContextService(private val project: Project) {
    fun getContextWithDiagnostics(): AmperProjectContextWithDiagnostics {
        val reporter = CollectingProblemReporter()
        // When the root has no virtual file, find is never called, so the context is null and the
        // diagnostics list is empty.
        val root = LocalFileSystem.getInstance().findFileByNioFile(AmperProjectManager.getInstance(project).projectRoot)
        val context = root?.let { StandaloneAmperProjectContext.find(it, project, reporter) }
        return AmperProjectContextWithDiagnostics(context, reporter.problems)
    }

    companion object {
        fun getInstance(project: Project): AmperProjectContextService = project.service()
    }
}

/**
 * Diagnostics are discarded; callers only learn whether a context was found.
 */
fun Project.getAmperProjectContext(): AmperProjectContext? = AmperProjectContextService.getInstance(this).getContextWithDiagnostics().context

/**
 * Reads the project model including the Amper plugins the plugin data providers describe.
 */
@Service(Service.Level.PROJECT)
class AmperModelService(private val project: Project) {
    fun getModelWithDiagnostics(): AmperModelWithDiagnostics {
        val (context, diagnostics) = AmperProjectContextService.getInstance(project).getContextWithDiagnostics()
        // Without a context the model is not read, and only the lookup diagnostics are returned.
        context ?: return AmperModelWithDiagnostics(null, diagnostics)
        val reporter = CollectingProblemReporter()
        val model = with(reporter) {
            // The reporter is the receiver that readProjectModel reports into, and the plugin data
            // comes from every registered provider.
            readProjectModel(context, AmperPluginDataProvider.EP_NAME.extensionList.getPluginData(project))
        }
        // Lookup problems come first, then problems from reading the model.
        return AmperModelWithDiagnostics(model, diagnostics + reporter.problems)
    }

    companion object {
        fun getInstance(project: Project): AmperModelService = project.service()
    }
}

/** The model read from the project's files as the editor has them now (also unsaved and unsynced changes). */
fun PsiElement.getLiveAmperModel(): Model? = AmperModelService.getInstance(project).getModelWithDiagnostics().model

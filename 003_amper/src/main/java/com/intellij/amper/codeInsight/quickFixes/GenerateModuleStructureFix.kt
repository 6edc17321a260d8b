/*
 * Turns an empty module file into a sample module, using a generator found by id among the
 * registered extensions. For Compose app generators it first makes sure Compose is enabled in
 * settings and that Compose dependencies are present. It then runs the generator's extra
 * configuration, saves the file and starts a project sync, either the Amper sync or a Gradle
 * refresh. Finally, every generator writes the module content.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.AmperModuleStructureGenerator
import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.inspections.AddComposeDependenciesFix
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.stringValue
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.isStandaloneAmperProject
import com.intellij.amper.project.sync.AmperSyncManager
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.gradle.util.GradleConstants

internal class GenerateModuleStructureFix(private val generatorId: String) : LocalQuickFix {

    /**
     * singleOrNull gives null when no extension, or more than one, has this id. Every later use is
     * null-safe, so the fix then changes nothing.
     */
    private val generator by lazy { AmperModuleStructureGenerator.EP_NAME.extensionList.singleOrNull { it.id == generatorId } }

    override fun getFamilyName() = AmperBundle.message("inspections.empty.module.generate")

    /**
     * Falls back to the family name when no generator was resolved.
     */
    override fun getName() = generator?.let { AmperBundle.message("inspections.empty.module.generate.sample", it.name) } ?: familyName

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Checked before any edit, because the fix changes the project model.
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)

        val moduleFile = descriptor.psiElement.containingFile

        if (generator?.isComposeApp == true) {

            val settingsProperty = moduleFile.findTopLevelProperty("settings")
            val composeBlock = settingsProperty?.valueElement?.objectProperties?.firstOrNull { it.name == "compose" }?.valueElement
            val compose = composeBlock?.stringValue
            // Compose counts as enabled either through the shorthand form or through a nested
            // flag. For example, compose: enabled gives true, and compose: {enabled: "false"}
            // gives false.
            val composeEnabled = if (compose == "enabled") {
                true
            }
            else {
                val enabled = composeBlock?.objectProperties?.firstOrNull { it.name == "enabled" }?.valueElement?.stringValue
                enabled == "true"
            }

            if (!composeEnabled) {
                EnableComposeFix(moduleFile).asIntention().invoke(project, null, moduleFile)
            }

            val dependenciesBlock = moduleFile.findTopLevelProperty("dependencies")
            val deps = dependenciesBlock?.valueElement?.arrayElements
            // A dependency counts as Compose when its text starts with "$compose".
            val hasCompose = deps?.any { it.getDependencyText()?.startsWith("\$compose") == true } == true

            if (!hasCompose) {
                AddComposeDependenciesFix().applyFix(moduleFile)
            }

            generator?.let {
                val document = moduleFile.fileDocument
                // Pending PSI operations are flushed so that the document is unblocked before the
                // extension edits the file.
                PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document)
                it.applyExtraConfiguration(project, moduleFile)
            }

            // Saved before the sync below starts.
            FileDocumentManager.getInstance().saveDocument(moduleFile.fileDocument)

            if (project.isStandaloneAmperProject) {
                val syncTask = AmperSyncTaskDescriptor(AmperProjectManager.getInstance(project).projectRoot, false)
                AmperSyncManager.getInstance(project).scheduleSyncWithModal(syncTask)


            } else {

                // Gradle projects are refreshed only when the Gradle manager and its settings
                // provider are available.
                ExternalSystemApiUtil.getManager(GradleConstants.SYSTEM_ID)?.settingsProvider?.`fun`(project)?.let {
                    ExternalSystemUtil.refreshProjects(ImportSpecBuilder(project, GradleConstants.SYSTEM_ID))
                }
            }

        }

        // Runs for Compose and non-Compose generators alike, after any sync has been scheduled.
        generator?.generateModuleContent(moduleFile)
    }

    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
        // No preview is offered, because the fix also syncs the project.
        return IntentionPreviewInfo.EMPTY
    }
}

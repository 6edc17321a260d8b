/*
 * Quick fix that turns a directory into a Gradle-based Amper project. It makes sure
 * gradle.properties exists, overwrites settings.gradle.kts so that it applies the Amper settings
 * plugin at the latest fetched version, and refreshes both files in the VFS. A tracked coroutine
 * then unlinks the existing Amper project, generates the Gradle wrapper, and links and syncs the
 * Gradle project. The auto-import registry flag is the shared state: it is set at the start and
 * cleared either when the coroutine ends or when the synchronous part throws.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.amperCoroutineScope
import com.intellij.amper.project.AmperOpenProjectProvider
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.findOrCreateFile
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.observation.launchTracked
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.PlatformUtils
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.gradle.tooling.GradleConnector
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.service.execution.GradleWrapperHelper
import org.jetbrains.plugins.gradle.service.project.open.linkAndSyncGradleProject
import org.jetbrains.plugins.gradle.settings.DistributionType
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings
import org.jetbrains.plugins.gradle.util.GradleConstants
import kotlin.io.path.writeText

/**
 * Directory that receives the generated files; its path also identifies the project that is
 * unlinked, wrapped and linked.
 */
internal class ConfigureGradleBasedAmperFix(
    private val rootDirectory: VirtualFile
) : LocalQuickFix, PriorityAction {
    override fun getFamilyName(): String {
        return AmperBundle.message("intentions.configure.gradle.based.amper")
    }

    /**
     * No preview is shown, because the fix writes files on disk and runs Gradle work instead of
     * editing the current file.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo =
        IntentionPreviewInfo.EMPTY

    /**
     * LOW places this fix below other fixes with a higher priority in the list.
     */
    override fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.LOW

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Throws before anything is written when project-model side effects are not allowed in the
        // current context.
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)
        // Auto-import stays disabled while the files are written and the wrapper is generated; it
        // is switched back on once the Gradle project is linked, or here when an exception escapes.
        Registry.get("external.system.auto.import.disabled").setValue(true)
        try {
            val rootDirectoryPath = rootDirectory.toNioPath()

            // gradle.properties is only found or created here; no content is written to it.
            val propertiesFile = rootDirectoryPath.findOrCreateFile("gradle.properties")

            val settingsFile = rootDirectoryPath.findOrCreateFile("settings.gradle.kts")

            // Any existing settings script is replaced. `amperVersion()` blocks here until the
            // latest version is fetched.
            settingsFile.writeText(
                """
      pluginManagement {
          repositories {
              mavenCentral()
              google()
              gradlePluginPortal()
              maven("https://packages.jetbrains.team/maven/p/amper/amper")
              maven("https://www.jetbrains.com/intellij-repository/releases")
              maven("https://packages.jetbrains.team/maven/p/ij/intellij-dependencies")
          }
      }

      plugins {
          id("org.jetbrains.amper.settings.plugin").version("${amperVersion()}")
      }
    """.trimIndent()
            )
            // Refreshes the VFS so the new files are visible before the Gradle work below reads
            // the project.
            refreshFilesInVfs(propertiesFile, settingsFile)
            val projectPath = rootDirectoryPath.toString()
            // The remaining work runs asynchronously, so applyFix returns before the wrapper
            // exists. Because of this, the coroutine's own finally block has to clear the
            // auto-import flag.
            project.amperCoroutineScope().launchTracked {
                // The source is created outside the try so that the finally block can cancel it.
                val cancellationTokenSource = GradleConnector.newCancellationTokenSource()
                try {
                    // Removes the current Amper linkage at this path before the Gradle project is
                    // linked.
                    AmperOpenProjectProvider().unlinkProject(project, projectPath)
                    withBackgroundProgress(project, AmperBundle.message("intentions.configure.gradle.generate.wrapper")) {
                        val taskId = ExternalSystemTaskId.create(
                            GradleConstants.SYSTEM_ID,
                            ExternalSystemTaskType.EXECUTE_TASK,
                            project
                        )
                        val gradleSettings = GradleExecutionSettings().also {
                            // Asks for a wrapper-based distribution; `GradleVersion.current()`
                            // gives the version of the Gradle libraries on the IDE's classpath.
                            it.distributionType = DistributionType.DEFAULT_WRAPPED
                        }
                        // The null listener discards the task's notifications.
                        val listener: ExternalSystemTaskNotificationListener =
                            ExternalSystemTaskNotificationListener.NULL_OBJECT
                        val gradleVersion = GradleVersion.current()
                        val cancellationToken = cancellationTokenSource.token()
                        GradleWrapperHelper.ensureInstalledWrapper(
                            taskId, projectPath, gradleSettings, gradleVersion, listener, cancellationToken
                        )
                        // On the Fleet backend, linking and the refresh request happen inside the
                        // background progress. In other IDEs, linking happens only after the
                        // progress ends.
                        if (PlatformUtils.isFleetBackend()) {
                            linkAndSyncGradleProject(project, projectPath)
                            ExternalSystemProjectTracker.getInstance(project).scheduleProjectRefresh()
                        }
                    }
                    if (!PlatformUtils.isFleetBackend()) {
                        // Now that the wrapper was generated, we are ready to link the Gradle project.
                        linkAndSyncGradleProject(project, projectPath)
                    }
                } finally {
                    // NonCancellable lets the cancel run even when the coroutine itself was
                    // cancelled, which stops any Gradle operation still holding the token.
                    withContext(NonCancellable) {
                        cancellationTokenSource.cancel()
                    }
                    // Runs on every exit of the coroutine, whether it succeeds, fails or is
                    // cancelled.
                    Registry.get("external.system.auto.import.disabled").setValue(false)
                }
            }
        } catch (t: Exception) {
            // Covers only failures before the coroutine is launched, then rethrows.
            Registry.get("external.system.auto.import.disabled").setValue(false)
            throw t
        } finally {
            // Runs on every path, but only after the coroutine has been launched, so analysis may
            // restart before Gradle linking finishes.
            rehighlightAmperFiles(project)
        }
    }
}

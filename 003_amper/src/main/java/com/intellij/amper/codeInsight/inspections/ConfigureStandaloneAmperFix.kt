/*
 * Turns a directory into a standalone Amper project as an inspection quick fix. The constructor
 * flags pick the variant, and the variant sets the fix's name and priority. Applying the fix can
 * download the Amper wrapper scripts and create a project file. It then either creates source
 * folders for a single module or registers each subdirectory that has a module file. Finally it
 * relinks the directory from Gradle to Amper in the background and rehighlights Amper files.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperDistribution
import com.intellij.amper.amperCoroutineScope
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.project.AmperOpenProjectProvider
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionName
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.platform.backend.observation.launchTracked
import org.jetbrains.plugins.gradle.autolink.GradleUnlinkedProjectAware
import kotlin.io.path.exists
import kotlin.io.path.forEachDirectoryEntry
import kotlin.io.path.relativeTo

internal class ConfigureStandaloneAmperFix(
    private val rootDirectory: VirtualFile,
    private val generateProjectFile: Boolean? = null, // true – Multi-Module Project, false – Single-Module Project, null – Keep the project file untouched
    private val skipDownloadingWrappers: Boolean = false,
) : LocalQuickFix, PriorityAction {
    override fun getFamilyName(): @IntentionName String {
        return AmperBundle.message("intentions.configure.pure.amper")
    }

    /**
     * Orders the variants: the no-download fix ranks first, then multi-module, and the rest
     * follow.
     */
    override fun getPriority(): PriorityAction.Priority {
        return when {
            skipDownloadingWrappers -> PriorityAction.Priority.TOP
            generateProjectFile == true -> PriorityAction.Priority.HIGH
            else -> PriorityAction.Priority.NORMAL
        }
    }

    override fun getName(): @IntentionName String {
        return when {
            skipDownloadingWrappers -> AmperBundle.message("intentions.configure.pure.amper.project")
            // With a null flag the project file stays untouched, so the generic family name is
            // used.
            generateProjectFile == null -> familyName
            generateProjectFile -> AmperBundle.message("intentions.configure.pure.amper.multimodule")
            else -> AmperBundle.message("intentions.configure.pure.amper.single")
        }
    }

    /**
     * The fix does network and disk work, so the preview is left empty instead of simulated.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
        return IntentionPreviewInfo.EMPTY
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Fails early where project-model side effects are not allowed, before any download or
        // file creation.
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)
        val path = rootDirectory.toNioPath()

        if (!skipDownloadingWrappers) {
            // Blocks the calling thread until the wrappers are written, while staying cancellable.
            runBlockingMaybeCancellable {
                val amperVersion = AmperDistribution.fetchLatestVersion()
                AmperDistribution.downloadAmperWrappersTo(path, amperVersion)
            }
        }

        // The project file takes the extension of the file that raised the problem.
        val projectFileName = when (descriptor.psiElement.containingFile.language) {
            is AmperLanguage -> "project.amper"
            else -> "project.yaml"
        }

        if (generateProjectFile == true) {
            val projectFile = path.resolve(projectFileName)
            NioPathUtil.findOrCreateFile(projectFile)
        }

        // Makes the new or changed files visible to the VFS before they are looked up below.
        refreshFilesInVfs(path.resolve("amper"), path.resolve("amper.bat"), path.resolve(projectFileName))
        if (generateProjectFile == false) {
            // With no parent directory the fix returns here and skips relinking and
            // rehighlighting.
            val dir = descriptor.psiElement.containingFile.parent?.virtualFile ?: return
            VfsUtil.createDirectoryIfMissing(dir, "src")
            VfsUtil.createDirectoryIfMissing(dir, "test")
        } else {
            // Both the null and the true flag reach this branch, so an existing project file of
            // either extension is used.
            var projectFileRef = VirtualFileUtil.refreshAndFindVirtualFile(path.resolve("project.yaml"))
            if (projectFileRef == null) {
                projectFileRef = VirtualFileUtil.refreshAndFindVirtualFile(path.resolve("project.amper"))
            }
            if (projectFileRef != null) {
                val projectFile = VirtualFileUtil.findPsiFile(projectFileRef, project)
                if (projectFile != null) {
                    // Plain files are skipped too, because they never contain a module file.
                    path.forEachDirectoryEntry { modulePath ->
                        val moduleFile = modulePath.resolve("module.yaml")
                        val alternativeModuleFile = modulePath.resolve("module.amper")
                        if (moduleFile.exists() || alternativeModuleFile.exists()) {
                            // The module path is relative to the project file's folder, so
                            // root/app is registered as "app".
                            val module = modulePath.relativeTo(projectFile.parent!!.virtualFile.toNioPath()).toString()
                            doRegisterAmperModule(projectFile, module)
                        }
                    }
                }
            }
        }

        // Gradle is unlinked before Amper is linked, inside a tracked coroutine so the caller does
        // not wait.
        project.amperCoroutineScope().launchTracked {
            GradleUnlinkedProjectAware().unlinkProject(project, path.toString())
            AmperOpenProjectProvider().linkToExistingProjectAsync(path.toString(), project)
        }
        rehighlightAmperFiles(project)
    }
}

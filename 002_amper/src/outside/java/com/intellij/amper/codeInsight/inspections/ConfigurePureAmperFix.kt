/*
 * A quick fix that turns the folder at rootDirectory into a standalone Amper project. It can
 * download the shell and batch wrapper scripts for the current Amper version, and it can create
 * project.yaml. In single-module mode it creates src and test folders; otherwise it registers each
 * direct subfolder that holds a module.yaml into project.yaml. It then refreshes the VFS, reloads
 * the project and re-highlights Amper files. The two constructor flags choose both the mode and
 * the label and priority shown to the user.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.findOrCreateFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.openapi.vfs.refreshAndFindVirtualFile
import com.intellij.platform.templates.github.DownloadUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.relativeTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConfigurePureAmperFix(
    private val rootDirectory: VirtualFile,
    private val generateProjectFile: Boolean? = null,
    private val skipDownloadingWrappers: Boolean = false,
) : LocalQuickFix, PriorityAction {
    override fun getFamilyName(): String = AmperBundle.message("intentions.configure.pure.amper")

    /**
     * Only generateProjectFile == true with downloads enabled gets HIGH; every other combination,
     * including null, is TOP, so for example the multimodule variant sorts below the single-module
     * one.
     */
    override fun getPriority(): PriorityAction.Priority {
        return if (generateProjectFile == true && !skipDownloadingWrappers) {
            PriorityAction.Priority.HIGH
        } else {
            PriorityAction.Priority.TOP
        }
    }

    /**
     * The first match wins, so skipDownloadingWrappers overrides the module mode; null falls back
     * to the generic family name.
     */
    override fun getName(): String {
        return when {
            skipDownloadingWrappers -> {
                AmperBundle.message("intentions.configure.pure.amper.project")
            }
            generateProjectFile == null -> familyName
            !generateProjectFile -> AmperBundle.message("intentions.configure.pure.amper.single")
            else -> AmperBundle.message("intentions.configure.pure.amper.multimodule")
        }
    }


    /**
     * No preview is built, because the fix writes to disk and the network instead of editing the
     * problem's file.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Stops before any download or file creation when project-model side effects are not
        // allowed in the current context.
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)
        val version = amperVersion()
        val path = rootDirectory.toNioPath()

        // runBlockingMaybeCancellable waits for the launched IO job, so both scripts are on disk
        // before the VFS refresh below; the two downloads run one after another.
        if (!skipDownloadingWrappers) {
            runBlockingMaybeCancellable {
                launch(Dispatchers.IO) {
                    getWrapper(version, path, ext = null)
                    getWrapper(version, path, ext = "bat")
                }
            }
        }

        // Only true creates project.yaml; with null the registration branch below acts only if the
        // file already exists.
        if (generateProjectFile == true) {
            path.resolve("project.yaml").findOrCreateFile()
        }

        // Files written through java.nio and java.io are not yet known to the VFS, so they must be
        // refreshed before PSI can see them.
        refreshFilesInVfs(
            path.resolve("amper"),
            path.resolve("amper.bat"),
            path.resolve("project.yaml"),
        )

        if (generateProjectFile == false) {
            // src and test go next to the file holding the problem element, not into
            // rootDirectory; if that file has no parent, the return also skips the project refresh
            // and re-highlighting.
            val parentPath = descriptor.psiElement.containingFile.parent?.virtualFile?.toNioPath() ?: return
            val src = parentPath.createIfNotExists("src")
            val test = parentPath.createIfNotExists("test")
            refreshFilesInVfs(src, test)
        } else {
            val projectYaml = path.resolve("project.yaml")
            val projectFile = projectYaml.refreshAndFindVirtualFile()
            val psiFile = projectFile?.findPsiFile(project)
            if (psiFile != null) {
                // Only direct children are scanned. For example, root/app/module.yaml is
                // registered as "app", relative to project.yaml's folder; modules nested deeper
                // are not found.
                Files.newDirectoryStream(path, "*").use { directoryStream ->
                    directoryStream.forEach { dir ->
                        val module = dir.resolve("module.yaml")
                        if (Files.exists(module)) {
                            val parentDir = psiFile.parent!!.virtualFile.toNioPath()
                            doRegisterAmperModule(psiFile, dir.relativeTo(parentDir).toString())
                        }
                    }
                }
            }
        }

        // The project is reloaded before re-highlighting, so the highlighting reflects the new
        // files.
        refreshProject(project)

        rehighlightAmperFiles(project)
    }

    // Downloads the wrapper script of the given Amper version into the project root and makes it executable.
    private fun getWrapper(version: String, rootPath: Path, ext: String?) {
        // A null ext gives "amper" and "bat" gives "amper.bat"; the same suffix picks the matching
        // remote artifact.
        val suffix = ext?.let { ".$it" } ?: ""
        val subPath = "amper$suffix"
        val output = rootPath.resolve(subPath).toFile()
        DownloadUtil.downloadContentToFile(null,
                                           "https://packages.jetbrains.team/maven/p/amper/amper/org/jetbrains/amper/cli/$version/cli-$version-wrapper$suffix",
                                           output)
        // This is needed for the shell script to run; it is applied to the batch file as well.
        output.setExecutable(true)
    }
}

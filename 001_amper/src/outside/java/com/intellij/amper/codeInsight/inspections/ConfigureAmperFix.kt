/*
 * Sets up Amper for a module directory as an IDE quick fix: it can download the Amper wrapper
 * scripts, create a project file that registers the module, and link the project to the IDE. Each
 * Parameters option names a candidate project directory and says whether to download wrappers and
 * whether to create the project file, while linking is decided once for the whole fix. The fix's
 * name and preview depend on whether there is exactly one option. applyFix runs a single option
 * directly or lets the user choose one from a popup. doApplyFix then runs the chosen steps one
 * after another in a background coroutine, each as its own progress step.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperDistribution
import com.intellij.amper.amperCoroutineScope
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.project.AmperOpenProjectProvider
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.icons.AllIcons
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.buildChildren
import com.intellij.openapi.util.text.buildHtmlChunk
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findOrCreateFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.platform.backend.observation.launchTracked
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgressScope
import com.intellij.ui.list.TargetPopup
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nls
import java.nio.file.Path

/**
 * moduleDirectory is the module being configured, and parameterOptions lists the project
 * directories it may belong to.
 */
class ConfigureAmperFix(
    internal val parameterOptions: List<Parameters>,
    private val linkProject: Boolean,
    private val moduleDirectory: VirtualFile,
) : LocalQuickFix, DumbAware {
    override fun getFamilyName() = AmperBundle.message("quickfix.configure.amper.family.name")

    /**
     * The name is picked by counting enabled actions; for example, one option with
     * downloadWrappers=true and generateProjectFile=false, plus linkProject=true, counts 2 and
     * gives the "single" name. With several options singleParameter is null, so the "multiple"
     * name is chosen first.
     */
    override fun getName(): String {
        val singleParameter = parameterOptions.singleOrNull()
        var actionsToDo = 0
        if (singleParameter?.downloadWrappers == true) actionsToDo++
        if (singleParameter?.generateProjectFile == true) actionsToDo++
        if (linkProject) actionsToDo++

        return when {
            singleParameter == null -> AmperBundle.message("quickfix.configure.amper.name.multiple")
            actionsToDo > 1 -> AmperBundle.message("quickfix.configure.amper.name.single")
            singleParameter.downloadWrappers -> AmperBundle.message("quickfix.configure.amper.name.wrappers")
            singleParameter.generateProjectFile -> AmperBundle.message("quickfix.configure.amper.name.project.file")
            else -> AmperBundle.message("quickfix.configure.amper.name.link")
        }
    }

    /**
     * Builds a header paragraph followed by one bullet line per enabled step, in the same order
     * that doApplyFix runs them.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
        if (parameterOptions.size != 1) {
            // No preview when several project directories are offered
            return IntentionPreviewInfo.EMPTY
        }
        val parameters = parameterOptions.single()
        return IntentionPreviewInfo.Html(buildHtmlChunk {
            val rootItem = HtmlChunk.p().addText(AmperBundle.message("quickfix.configure.amper.preview.header"))
            append(rootItem.buildChildren {
                if (parameters.downloadWrappers) {
                    addItem(AmperBundle.message("quickfix.configure.amper.preview.item.wrappers"))
                }
                if (parameters.generateProjectFile) {
                    addItem(AmperBundle.message("quickfix.configure.amper.preview.item.project.file"))
                }
                if (linkProject) {
                    addItem(AmperBundle.message("quickfix.configure.amper.preview.item.link"))
                }
            })
        })
    }

    /**
     * The leading br() puts each bullet on its own line below the header; appendRaw writes the
     * entity unescaped, while append escapes the message text.
     */
    private fun HtmlBuilder.addItem(@Nls text: String) {
        br()
        appendRaw("&bull; ") // html bullet "•" (not raw character)
        append(text)
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        if (parameterOptions.size == 1) {
            // No need to show a popup for a single project directory
            doApplyFix(project, descriptor, parameterOptions.single())
            return
        }
        // The popup's callback runs doApplyFix with whichever option the user picks.
        TargetPopup.createTargetPopup(
            AmperBundle.message("quickfix.configure.amper.directory.chooser.title"),
            parameterOptions,
            ::createPresentation,
            { doApplyFix(project, descriptor, it) },
        ).showCenteredInCurrentWindow(project)
    }

    /**
     * Popup rows show only the directory's last path component, with a folder icon.
     */
    private fun createPresentation(parameters: Parameters): TargetPresentation {
        return TargetPresentation.builder(parameters.projectDirectory.name).icon(AllIcons.Nodes.Folder).presentation()
    }

    private fun doApplyFix(project: Project, descriptor: ProblemDescriptor, parameters: Parameters) {
        // Both values are taken before the coroutine starts, so the background work uses these
        // plain values rather than reading the descriptor's PSI.
        val isAmperLang = descriptor.psiElement.containingFile.language is AmperLanguage
        val rootPath = parameters.projectDirectory.toNioPath()

        amperCoroutineScope(project).launch {
            withBackgroundProgress(project, AmperBundle.message("quickfix.configure.amper.progress.title")) {
                // The steps run in sequence: wrappers, then project file, then linking, so the
                // project is linked only after the file step has finished.
                reportProgressScope { reporter ->
                    if (parameters.downloadWrappers) {
                        reporter.downloadAmperWrappers(rootPath)
                    }
                    if (parameters.generateProjectFile) {
                        reporter.generateProjectFile(isAmperLang, project, parameters.projectDirectory)
                    }
                    if (linkProject) {
                        reporter.linkAmperProject(rootPath, project)
                    }
                }
            }
        }
    }

    private suspend fun ProgressReporter.downloadAmperWrappers(path: Path) {
        indeterminateStep(AmperBundle.message("quickfix.configure.amper.progress.step.wrappers")) {
            // Looks up the newest version on every run and then downloads the wrappers for that
            // version into the project root.
            val version = AmperDistribution.fetchLatestVersion()
            AmperDistribution.downloadAmperWrappersTo(path, version)
        }
    }

    private suspend fun ProgressReporter.generateProjectFile(isAmperLang: Boolean, project: Project, projectDirectory: VirtualFile) {
        indeterminateStep(AmperBundle.message("quickfix.configure.amper.progress.step.project.file")) {
            // The path goes from the project directory to the module with '/' separators; for
            // example, project /p and module /p/app give "app". It is null when the module is not
            // under the project and "." when both are the same directory.
            val relativePath = VfsUtil.findRelativePath(projectDirectory, moduleDirectory, '/')
            writeCommandAction(project, AmperBundle.message("quickfix.configure.amper.command.create.project.file")) {
                // The file name follows the language of the file where the fix was invoked, and an
                // existing file is reused rather than replaced.
                val file = projectDirectory.findOrCreateFile(if (isAmperLang) "project.amper" else "project.yaml")
                val projectPsiFile = file.findPsiFile(project)
                // The module is registered only for a real subdirectory; in the other cases the
                // project file is still created, but no module entry is added.
                if (projectPsiFile != null && relativePath != null && relativePath != ".") {
                    doRegisterAmperModule(projectPsiFile, relativePath)
                }
            }
        }
    }

    private suspend fun ProgressReporter.linkAmperProject(rootPath: Path, project: Project) {
        indeterminateStep(AmperBundle.message("quickfix.configure.amper.progress.step.link")) {
            // Linking is launched as a tracked child coroutine inside this progress step.
            launchTracked {
                AmperOpenProjectProvider().linkToExistingProjectAsync(rootPath.toString(), project)
            }
        }
    }

    /**
     * A data class, so two options compare equal when their directory and both flags match.
     */
    data class Parameters(val projectDirectory: VirtualFile, val downloadWrappers: Boolean, val generateProjectFile: Boolean)
}

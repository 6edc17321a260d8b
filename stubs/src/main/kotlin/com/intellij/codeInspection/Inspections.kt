// Stand-in for the IDE host's local inspections: tools registered as `localInspection` in plugin.xml
// build a visitor that reports problems to a holder; quick fixes, also made from mod-command actions.
package com.intellij.codeInspection

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

abstract class LocalInspectionTool {
    open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = PsiElementVisitor.EMPTY_VISITOR
}

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, WEAK_WARNING, INFORMATION, LIKE_UNUSED_SYMBOL }

class ProblemsHolder(val file: PsiFile, val isOnTheFly: Boolean) {
    val project: Project get() = file.project
    val results = mutableListOf<ProblemDescriptor>()

    fun registerProblem(element: PsiElement, descriptionTemplate: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFix) {
        results += Problem(element, descriptionTemplate, highlightType, arrayOf(*fixes))
    }

    fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) =
        registerProblem(element, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, *fixes)

    private class Problem(
        private val element: PsiElement, private val description: String, private val type: ProblemHighlightType, private val fixes: Array<LocalQuickFix>,
    ) : ProblemDescriptor {
        override fun getPsiElement() = element
        override fun getDescriptionTemplate() = description
        override fun getHighlightType() = type
        override fun getFixes() = fixes
    }
}

/** A quick fix whose edit is a mod command, computed first and then executed. */
abstract class ModCommandQuickFix : LocalQuickFix {
    abstract fun perform(project: Project, descriptor: ProblemDescriptor): ModCommand

    override fun startInWriteAction() = false

    final override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val context = descriptor.psiElement.actionContext(project)
        ModCommandExecutor.getInstance().executeInteractively(context, perform(project, descriptor), null)
    }
}

/** A quick fix that edits writable copies of the problem's element and of what else it asks for. */
abstract class PsiUpdateModCommandQuickFix : ModCommandQuickFix() {
    protected abstract fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater)

    final override fun perform(project: Project, descriptor: ProblemDescriptor): ModCommand =
        ModCommand.psiUpdate(descriptor.psiElement) { element, updater -> applyFix(project, element, updater) }
}

internal class ModCommandActionQuickFix(private val action: ModCommandAction) : ModCommandQuickFix() {
    override fun getFamilyName(): String = action.familyName

    override fun getName(): String {
        val element = (action as? com.intellij.modcommand.PsiUpdateModCommandAction<*>)?.element
        val context = element?.actionContext()
        return context?.let { action.getPresentation(it) }?.name ?: familyName
    }

    override fun perform(project: Project, descriptor: ProblemDescriptor): ModCommand = action.perform(descriptor.psiElement.actionContext(project))
}

/** The context of an action on this element: its file, at its start. */
private fun PsiElement.actionContext(project: Project = this.project) = ActionContext(project, containingFile, textRange.startOffset, this)

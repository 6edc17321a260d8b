package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.addDependenciesToModuleFile
import com.intellij.amper.codeInsight.findProductPlatforms
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.notationElement
import com.intellij.amper.codeInsight.product
import com.intellij.amper.codeInsight.psiWalker
import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.amper.dependency.resolution.diagnostics.PlatformsAreNotSupported
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.project.findModuleFile
import org.jetbrains.amper.problems.reporting.BuildProblem

/** Makes the fixes of a build problem. */
fun interface AmperBuildProblemQuickFixFactory {
    fun buildQuickFixes(problem: BuildProblem): List<CommonIntentionAction>
}

private val BuildProblem.psiElement: PsiElement? get() = (source as? PsiBuildProblemSource)?.psiElement

/** A `modules` entry of the project file naming a directory without a module file: create the module. */
object UnresolvedModuleDeclarationQuickFixFactory : AmperBuildProblemQuickFixFactory {
    override fun buildQuickFixes(problem: BuildProblem) = listOfNotNull(problem.psiElement?.let(::CreateModuleFix))
}

/** A dependency on a module that does not exist: create it. */
object UnresolvedModuleDependencyQuickFixFactory : AmperBuildProblemQuickFixFactory {
    override fun buildQuickFixes(problem: BuildProblem) = listOfNotNull(problem.psiElement?.notationElement?.let(::CreateModuleFix))
}

/** An `apply` entry naming no template: create the template. */
object UnresolvedTemplateQuickFixFactory : AmperBuildProblemQuickFixFactory {
    override fun buildQuickFixes(problem: BuildProblem) = listOfNotNull(problem.psiElement?.let { QuickFixIntention(CreateTemplateFix(it)) })
}

/** A module dependency that lacks platforms of the dependent module: add them to it. */
object ModuleDependencyPlatformsQuickFixFactory : AmperBuildProblemQuickFixFactory {
    override fun buildQuickFixes(problem: BuildProblem): List<CommonIntentionAction> {
        val element = problem.psiElement?.notationElement ?: return emptyList()
        val dir = element.containingFile.originalFile.virtualFile?.parent?.findFileByRelativePath(element.getDependencyText() ?: return emptyList())
        val moduleFile = dir?.findModuleFile()
            ?.let { PsiManager.getInstance(element.project).findFile(it) } ?: return emptyList()
        val platforms = moduleFile.findProductPlatforms()
        val missing = element.product?.platforms.orEmpty() - moduleFile.product?.platforms.orEmpty().toSet()
        return if (platforms == null || missing.isEmpty()) emptyList() else listOf(AddPlatformsFix(platforms, missing))
    }
}

/** A dependency without variants for some platforms: move it to the sections of the platforms it has. */
object PlatformsAreNotSupportedQuickFixFactory : AmperBuildProblemQuickFixFactory {
    override fun buildQuickFixes(problem: BuildProblem): List<CommonIntentionAction> {
        val message = (problem as? DependencyBuildProblem)?.errorMessage as? PlatformsAreNotSupported ?: return emptyList()
        return moveToPlatforms(problem, message.supportedPlatforms.map { Platform.valueOf(it.name).pretty })
    }
}

/** A JVM-only library in a multiplatform section: move it to the JVM section. */
object DependencyIsNotMultiplatformQuickFixFactory : AmperBuildProblemQuickFixFactory {
    override fun buildQuickFixes(problem: BuildProblem) = moveToPlatforms(problem, listOf(Platform.JVM.pretty))
}

private fun moveToPlatforms(problem: BuildProblem, platforms: List<String>): List<CommonIntentionAction> {
    val element = problem.psiElement ?: return emptyList()
    val available = element.product?.platforms.orEmpty()
    return platforms.filter { it in available }.map { MoveDependencyToPlatformFix(element, it) }
}

/** Adds [platforms] to the `platforms` list of another module file. */
class AddPlatformsFix(list: PsiElement, private val platforms: List<String>) : PsiUpdateModCommandAction<PsiElement>(list) {
    override fun getFamilyName(): String =
        AmperBundle.message("quickfix.add.platforms", platforms.joinToString(), element?.containingFile?.virtualFile?.parent?.name.orEmpty())

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        val adapter = element.psiWalker?.getSyntaxAdapter(element.project) ?: return
        platforms.forEach { adapter.addArrayItem(element, it) }
    }
}

/** Moves a dependency entry into the section of [platform] (`dependencies@jvm`). */
class MoveDependencyToPlatformFix(element: PsiElement, private val platform: String) : PsiUpdateModCommandAction<PsiElement>(element) {
    override fun getFamilyName(): String = AmperBundle.message("quickfix.move.dependency.to.platform", platform)

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        val notation = element.getDependencyText() ?: return
        val file = element.containingFile
        element.deleteWithListItem()
        addDependenciesToModuleFile(file, listOf(notation), "@$platform")
    }
}

/** A quick fix on an element offered as an intention at the caret. */
class QuickFixIntention(private val fix: LocalQuickFixOnPsiElement) : IntentionAction {
    override fun getText(): String = fix.text
    override fun getFamilyName(): String = fix.familyName
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
        file != null && fix.isAvailable(project, file, fix.startElement, fix.startElement)

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        fix.invoke(project, file ?: return, fix.startElement, fix.startElement)
    }
}

package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLSequenceItem

/** Deletes this element, or the YAML list item holding it when there is one. */
internal fun PsiElement.deleteWithListItem() = ((parent as? YAMLSequenceItem) ?: this).delete()

/** Deletes the element a problem is about (with its YAML list item). */
abstract class RemoveElementFix(element: PsiElement, private val nameKey: String) : PsiUpdateModCommandAction<PsiElement>(element) {
    override fun getFamilyName(): String = AmperBundle.message(nameKey)

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        element.deleteWithListItem()
    }
}

/** A setting whose value the templates already set. */
class RemoveRedundantSettingFix(element: PsiElement) : RemoveElementFix(element, "quickfix.remove.redundant.setting")

/** A `modules` entry naming the project root, a module anyway. */
class RemoveExplicitRootModuleReferenceFix(element: PsiElement) : RemoveElementFix(element, "quickfix.remove.root.module.reference")

/** A `modules` glob that matches nothing. */
class RemoveGlobFix(element: PsiElement) : RemoveElementFix(element, "quickfix.remove.glob")

/*
 * Offers an edit that replaces an Amper dependency pointing at a Gradle version catalog entry with
 * that entry's inline notation. The applicability check and the edit share one lookup. The element
 * must be an Amper element with one catalog reference, and that reference must resolve to a TOML
 * key-value that yields an inline notation.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.isAmperElement
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.codeInsight.reference.AmperGradleCatalogReference
import com.intellij.amper.codeInsight.toml.getInlineNotation
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import org.toml.lang.psi.TomlKeyValue

class AmperConvertCatalogDependencyIntentionBase : PsiUpdateModCommandAction<PsiElement>(PsiElement::class.java) {
    override fun getFamilyName(): String = AmperBundle.message("Amper.intentions.convert.catalog.dependency")
    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        val notation = retrieveCatalogNotation(element) ?: return
        element.replaceWithDependency(notation)
    }

    override fun isElementApplicable(element: PsiElement, context: ActionContext) = retrieveCatalogNotation(element) != null

    private fun retrieveCatalogNotation(element: PsiElement): String? {
        if (!element.isAmperElement())
            return null
        // singleOrNull yields null for zero or several catalog references, so ambiguous elements
        // are never offered.
        val catalogReference =
            element.references
                .filterIsInstance<AmperGradleCatalogReference>()
                .singleOrNull() ?: return null
        val targetElement = catalogReference.resolve() ?: return null
        return (targetElement as? TomlKeyValue)?.let(::getInlineNotation)
    }
}

/*
 * Quick fix that edits an Amper dependency so its declared version matches the effective version
 * from the reported build problem. A dependency element gets its coordinates, or its parent's
 * `bom` property for a BOM, replaced with `coordinates:version`. Any other element gets a
 * `version` property set on the enclosing mapping.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.findShorthandExpansion
import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.codeInsight.replaceShorthandExpansion
import com.intellij.amper.codeInsight.replaceCoordinates
import com.intellij.amper.codeInsight.setProperty
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.ModuleDependencyWithOverriddenVersion

class ModuleDependencyWithOverriddenVersionQuickFix(
    private val buildProblem: ModuleDependencyWithOverriddenVersion,
) : PsiUpdateModCommandAction<PsiElement>(buildProblem.element) {

    override fun getFamilyName(): String = AmperBundle.message(
        "inspections.module.dependency.with.overridden.version.quickfix",
        buildProblem.originalVersion,
        buildProblem.effectiveVersion,
    )

    override fun invoke(
        context: ActionContext,
        element: PsiElement,
        updater: ModPsiUpdater,
    ) {
        // Both dependency branches write the same string, e.g. coordinates `g:a` and effective
        // version `2.0` give `g:a:2.0`.
        if (isDependency(element)) {
            if (buildProblem.dependencyNode.isBom) {
                element.parent.setProperty(
                    key = "bom",
                    value = buildProblem.effectiveCoordinates + ":" + buildProblem.effectiveVersion
                )
            } else {
                element.replaceCoordinates(buildProblem.effectiveCoordinates + ":" + buildProblem.effectiveVersion)
            }
        } else {
            // When the element sits in a shorthand, the key-value element is first made writable
            // through the updater and expanded using the returned flag; the expanded result
            // becomes the mapping that receives the version.
            val keyValueAndShorthandExpansion = element.findShorthandExpansion()
            val mapping = if (keyValueAndShorthandExpansion != null) {
                val (keyValueElement, flag) = keyValueAndShorthandExpansion
                val writableKeyValue = updater.getWritable(keyValueElement)
                writableKeyValue.replaceShorthandExpansion(flag)
            } else {
                element.parent
            }
            // A null mapping here fails with a NullPointerException rather than silently skipping
            // the edit.
            mapping!!.setProperty(key = "version", value = buildProblem.effectiveVersion)
        }
    }
}

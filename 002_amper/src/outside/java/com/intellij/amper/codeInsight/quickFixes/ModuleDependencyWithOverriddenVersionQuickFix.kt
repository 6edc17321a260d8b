/*
 * Offers a quick fix for a dependency whose declared version is overridden: bound to the problem's
 * PSI element, it rewrites that element to the effective coordinates the problem carries.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.ModuleDependencyWithOverriddenVersion

internal class ModuleDependencyWithOverriddenVersionQuickFix(private val buildProblem: ModuleDependencyWithOverriddenVersion) :
  PsiUpdateModCommandAction<PsiElement>(buildProblem.element) {

  /**
   * The fix name shows the original and the effective version, so the user sees which change it
   * makes.
   */
  override fun getFamilyName(): String = AmperBundle.getMessage(
    "inspections.module.dependency.with.overridden.version.quickfix",
    buildProblem.originalVersion,
    buildProblem.effectiveVersion,
  )

  override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
    element.replaceWithDependency(buildProblem.effectiveCoordinates)
  }
}

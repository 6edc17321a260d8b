/*
 * Maps build problem ids to factories that produce IDE quick fixes. getQuickFixes looks up the
 * problem's id in a fixed map and asks the matching factory for fixes, returning an empty list for
 * unknown ids. Most entries use two helpers that take the PSI element from the problem's source
 * and pass it to a fix constructor.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.core.messages.BuildProblem
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdk
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdkFactory
import org.jetbrains.amper.frontend.diagnostics.ComposeVersionWithDisabledCompose
import org.jetbrains.amper.frontend.diagnostics.KeystoreMustExistFactory
import org.jetbrains.amper.frontend.diagnostics.SigningEnabledWithoutPropertiesFileFactory
import org.jetbrains.amper.frontend.diagnostics.UselessSettingValue
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.ModuleDependencyWithOverriddenVersion
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

object QuickFixesRegistrar {
  /**
   * Keys are diagnostic ids, some from factory objects and some as string literals. Entries that
   * need problem-specific data cast the BuildProblem to its concrete type.
   */
  private val registrar = mapOf(
    AndroidVersionShouldBeAtLeastMinSdkFactory.diagnosticId to AmperBuildProblemQuickFixFactory { problem: BuildProblem ->
      listOf(AndroidVersionAtLeastMinSdkQuickFix(problem as AndroidVersionShouldBeAtLeastMinSdk))
    },
    UselessSettingValue.diagnosticId to simpleFixOnPsiElement { RemoveRedundantSettingFix(it) },
    "compose.is.disabled" to simpleFixOnPsiElement { EnableComposeFix(it) },
    ComposeVersionWithDisabledCompose.diagnosticId to simpleFixOnPsiElement { EnableComposeFix(it) },
    "no.catalog.value" to simpleFixOnPsiElement {
      // Picks the walker for the element's language, accepting the element itself or a leaf token
      // whose parent is of that language. Any other element gets no walker and so no fix.
      val jsonLikePsiWalker: JsonLikePsiWalker? = if (it is YAMLPsiElement || (it is LeafPsiElement && it.parent is YAMLPsiElement)) YamlJsonPsiWalker.INSTANCE
      else if (it is AmperElement || (it is LeafPsiElement && it.parent is AmperElement)) AmperJsonLikePsiWalker
      else null
      // String value of the element, or the name of its parent property
      val dependencyText = jsonLikePsiWalker?.let { walker ->
        val valueAdapter = walker.createValueAdapter(it)
        // Only a string literal counts as the value, with its quotes removed. For a non-string or
        // missing value, the enclosing property's name is used instead.
        val stringValue = if (valueAdapter != null && valueAdapter.isStringLiteral) StringUtil.unquoteString(valueAdapter.delegate.text) else null
        stringValue ?: walker.getParentPropertyAdapter(it)?.name
      }
      // Only text starting with $compose gets EnableComposeFix. A missing walker, null text or any
      // other prefix yields null, which the helper drops.
      if (dependencyText?.startsWith("\$compose") == true) EnableComposeFix(it) else null
    },
    "project.module.root.is.included.by.default" to simpleFixOnPsiElement { RemoveReferenceFix(it) },
    "project.module.glob.0.matches.nothing" to simpleFixOnPsiElement { RemoveReferenceFix(it, true) },
    "project.module.dir.0.has.no.module.file" to simpleFixesOnPsiElement { listOf(CreateModuleFix(it), RemoveReferenceFix(it)) },
    SigningEnabledWithoutPropertiesFileFactory.diagnosticId to simpleFixOnPsiElement { GenerateKeystorePropertiesFileFixModCommand(it) },
    KeystoreMustExistFactory.diagnosticId to simpleFixOnPsiElement { GenerateKeystoreQuickFix(it) },
    "template.name.without.postfix" to simpleFixOnPsiElement { RenameTemplateFileFix(it) },
    "dependency.version.is.overridden" to AmperBuildProblemQuickFixFactory {
      listOf(ModuleDependencyWithOverriddenVersionQuickFix(it as ModuleDependencyWithOverriddenVersion))
    },
    "dependency.problem" to AmperDependencyBuildProblemQuickFixFactory(),
  )

  /**
   * Wraps a single-fix constructor. If the source is not a PSI element, or the constructor returns
   * null, the result is an empty list.
   */
  private fun simpleFixOnPsiElement(fixFactory: (PsiElement) -> CommonIntentionAction?) =
    AmperBuildProblemQuickFixFactory {
      listOfNotNull((it.source as? PsiBuildProblemSource.Element)?.psiElement?.let(fixFactory))
    }

  /**
   * Same as above for constructors that return several fixes; a null list becomes empty.
   */
  private fun simpleFixesOnPsiElement(fixFactory: (PsiElement) -> List<CommonIntentionAction>?) =
    AmperBuildProblemQuickFixFactory {
      ((it.source as? PsiBuildProblemSource.Element)?.psiElement?.let(fixFactory)).orEmpty()
    }

  fun getQuickFixes(problem: BuildProblem): List<CommonIntentionAction> = registrar[problem.buildProblemId]?.buildQuickFixes(problem).orEmpty()
}

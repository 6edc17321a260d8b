package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.amper.codeInsight.getUsedCatalogForFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.adapters.JsonValueAdapter
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

open class AmperCanExtractToCatalogVersionInspectionBase : LocalInspectionTool() {
    protected fun processDependency(element: PsiElement, holder: ProblemsHolder) {
        val dependencyNotation = getCurrentDependencyText(element)
            ?: return

        // do not report dependencies that already refer to catalogs
        if (dependencyNotation.startsWith("$") || dependencyNotation.startsWith("."))
            return

        val highlightElement = element.dependencyHighlightElement
            ?: return
        val usedCatalog = getUsedCatalogForFile(element.containingFile)
        val hasExistingPhysicalCatalog = usedCatalog?.isPhysical ?: false
        // only a physical catalog can receive new entries
        if (!hasExistingPhysicalCatalog) {
            return
        }
        val alreadyDeclared = AmperCatalogResolver.findAlreadyDeclared(element)
        val libsAlreadyContainsDependency = alreadyDeclared != null
        if (!libsAlreadyContainsDependency) {
            val message = AmperBundle.message("inspections.can.extract.to.catalog.version")
            holder.registerProblem(
                highlightElement,
                message,
                LocalQuickFix.from(ConvertToNewDependencyQuickFix(element))!!
            )
        }
    }

    private class ConvertToNewDependencyQuickFix(e: PsiElement) : PsiUpdateModCommandAction<PsiElement>(e) {
        override fun getFamilyName(): String = AmperBundle.message("inspections.can.extract.to.catalog.version.quickfix")
        override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
            val dependencyText = getCurrentDependencyText(element)
                ?: return
            // "group:name:version" -> "name" with dashes turned into dots
            val suggestedName = dependencyText.substringAfter(":").substringBefore(":").replace("-", ".")
            addDependencyToCatalog(element, updater, suggestedName)
        }
    }
}

// Dependency notation: the single invocation argument, else the string value or the parent property name
private fun getCurrentDependencyText(element: PsiElement): String? {
    if (element is AmperInvocationElement) {
        val argument = element.invocationExpression.arguments.singleOrNull()
        if (argument != null) {
            argumentStringValue(argument)?.let { return it }
        }
    }
    val walker = psiWalkerFor(element) ?: return null
    val adapter = walker.createValueAdapter(element)
    return adapter?.let { literalValue(it) } ?: walker.getParentPropertyAdapter(element)?.name
}

// Resolves product type and platform references, `$` references and string literals
private fun argumentStringValue(element: PsiElement): String? {
    if (element is AmperReferenceExpression) {
        if (element.text.endsWith("App")) {
            for (productType in ProductType.values()) {
                if (productType.value == element.text.removeSuffix("App") + "/app") {
                    return productType.value
                }
            }
        }
        if (Platform.get(element.text) != null) {
            return element.text
        }
        if (element.text.startsWith("$") && element.parent !is AmperReferenceExpression) {
            return element.text
        }
    }
    val walker = psiWalkerFor(element) ?: return null
    val adapter = walker.createValueAdapter(element) ?: return null
    return literalValue(adapter)
}

private fun psiWalkerFor(element: PsiElement): JsonLikePsiWalker? = when {
    element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
    element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
    else -> null
}

private fun literalValue(adapter: JsonValueAdapter): String? =
    if (adapter.isStringLiteral) StringUtil.unquoteString(adapter.delegate.text) else null

/*
 * Offers version-catalog entries as completion variants for values whose schema type is a catalog
 * dependency. Each variant inserts "$" followed by the catalog id, shows a library icon and is
 * linked to the catalog's PSI element. Entries already present in the enclosing YAML list are left
 * out. collectExistingDependencies reads those entries, and the "$" is stripped so they compare
 * with the raw catalog ids.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.amper.codeInsight.getUsedCatalogForFile
import com.intellij.amper.codeInsight.schema.AmperElementPathStep
import com.intellij.amper.codeInsight.schema.ResolvedType
import com.intellij.amper.codeInsight.schema.isCatalogDependency
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence

internal class AmperCatalogDependencyCompletionProvider : AmperValueCompletionProvider, DumbAware {
    override fun provideVariantsForValue(
        parameters: CompletionParameters,
        schemaPath: List<AmperElementPathStep>,
        resolvedType: ResolvedType,
        result: CompletionResultSet,
    ) {
        // A value completed in a key position gets no catalog variants.
        if (resolvedType.constructedFromKey) {
            return
        }
        val valueType = resolvedType.schemaType
        if (!valueType.isCatalogDependency(false)) return
        val element = parameters.position
        // The position text still contains the completion dummy identifier. Only the part before
        // it is what was typed, so typing "$ko" gives the prefix "$ko", which matches a lookup
        // string such as "$kotlin".
        val prefix = element.text.substringBefore(CompletionUtil.DUMMY_IDENTIFIER_TRIMMED)
        val newResult = result.withPrefixMatcher(result.prefixMatcher.cloneWithPrefix(prefix))
        val catalog = getUsedCatalogForFile(parameters.originalFile) ?: return
        // Declared items carry a leading "$" and catalog ids do not, so a declared "$foo" is
        // checked against the id "foo".
        val existingDeclarations = collectExistingDependencies(element).map { it.removePrefix("$") }

        for ((id, notation) in catalog.entries) {
            if (id !in existingDeclarations) {
                // Catalog entries whose PSI element cannot be found are not offered.
                val catalogElement = AmperCatalogResolver.getCatalogPsiElement(parameters.originalFile, id, notation) ?: continue
                val entry = CatalogCompletionEntry(id)
                newResult.addElement(
                    LookupElementBuilder
                        .create(entry, "$$id")
                        .withPsiElement(catalogElement)
                        .withIcon(AllIcons.Nodes.Library)
                )
            }
        }
    }

    /**
     * Links declared in the same list.
     */
    private fun collectExistingDependencies(element: PsiElement): List<String> {
        // Strict search, so only an enclosing sequence counts. Outside any list nothing is treated
        // as already declared.
        val sequence = PsiTreeUtil.getParentOfType(element, YAMLSequence::class.java, true)
        return sequence?.items?.mapNotNull {
            // A scalar item contributes its text. A mapping item contributes its key only when it
            // has exactly one key-value, and every other item is ignored.
            when (val value = it.value) {
                is YAMLScalar -> value.textValue
                is YAMLMapping -> value.keyValues.singleOrNull()?.keyText
                else -> null
            }
        } ?: emptyList()
    }
}

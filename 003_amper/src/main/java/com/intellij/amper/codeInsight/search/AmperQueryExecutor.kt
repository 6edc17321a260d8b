/*
 * Finds Amper settings that override a given setting value, answering definitions-scoped searches.
 * processQuery reads the merged module tree for the element's file, turns the element into a
 * dotted settings path, and asks AmperIndex for every offset in Amper files that hold that path.
 * For each hit it refines the merged tree with that value's contexts and reports the property if
 * the searched value appears among the values it was merged over. getFirstAmperValueOverride runs
 * the same executor directly and keeps only the first hit. Walker selection picks YAML or Amper
 * PSI handling per element.
 */
package com.intellij.amper.codeInsight.search

import com.intellij.amper.codeInsight.AmperFileGlobalSearchScope
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.getPrecedingValuesSequence
import com.intellij.amper.codeInsight.index.AmperIndex
import com.intellij.amper.codeInsight.isSettings
import com.intellij.amper.getAmperProjectContext
import com.intellij.amper.isAmperFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.diagnostics.readAmperModuleTree
import org.jetbrains.amper.frontend.messages.extractPsiElementOrNull
import org.jetbrains.amper.frontend.tree.TreeValue
import org.jetbrains.amper.frontend.tree.lookupValueBy
import org.jetbrains.amper.problems.reporting.NoopProblemReporter
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

/**
 * The true argument to QueryExecutorBase makes processQuery run inside a read action, which the
 * PSI and index access below need.
 */
class AmperQueryExecutor : QueryExecutorBase<PsiElement, DefinitionsScopedSearch.SearchParameters>(true) {
    override fun processQuery(
      queryParameters: DefinitionsScopedSearch.SearchParameters,
      consumer: Processor<in PsiElement?>,
    ): Unit = with(queryParameters) {
        // The element must be non-null here, or this throws.
        val element = this.element!!
        val project = queryParameters.project
        val psiManager = PsiManager.getInstance(project)
        // Elements outside Amper files, a missing project context or an unreadable module tree end
        // the search with no results.
        val psiFile = element.containingFile.takeIf { it.isAmperFile() } ?: return
        val projectContext = project.getAmperProjectContext() ?: return
        val (value, refiner) = readAmperModuleTree(problemReporter = NoopProblemReporter, projectContext, psiFile.virtualFile) ?: return

        // Non-settings elements and the settings node itself give no path, so nothing is searched.
        val path = getSettingPath(queryParameters.element) ?: return

        // PSI element the searched setting value is traced to in the merged tree
        val refinedElementValue = lookupValueBy<TreeValue<*>>(value, queryParameters.element)
            ?.trace
            ?.extractPsiElementOrNull()
            ?: return
        val globalSearchScope = AmperFileGlobalSearchScope(project)
        AmperIndex.Util.processOffsetsWithSetting(path, globalSearchScope) { file, valuesFromFile ->
            if (!queryParameters.scope.contains(file)) return@processOffsetsWithSetting true
            for (amperValue in valuesFromFile) {
                ProgressManager.checkCanceled()
                val elementAtOffset = psiManager
                    .findFile(file)
                    ?.findElementAt(amperValue.offset)
                    ?: continue
                // findElementAt returns a leaf token, so climb to its enclosing property before
                // matching it against the merged tree.
                val property = getJsonLikePsiWalker(elementAtOffset)
                    ?.getParentPropertyAdapter(elementAtOffset)
                    ?.let(::PropertyWrapper)
                    ?: continue
                val propertyElementInMergedTree = property.ownElement
                // find an element that participates in merging
                val correspondingValue = lookupValueBy<TreeValue<*>>(value, propertyElementInMergedTree) ?: continue
                // refine the merged tree with the contexts of this value
                val refinedTree = refiner.refineTree(
                    schemeRoot = value,
                    contexts = correspondingValue.contexts
                )
                val actualElementValue =
                    lookupValueBy<TreeValue<*>>(refinedTree, propertyElementInMergedTree) ?: continue
                // An equal value is the searched value itself, not an override, so it is not
                // reported.
                if (refinedElementValue == actualElementValue) continue
                // The hit overrides the searched value only if that value's PSI appears among the
                // values preceding it in the trace chain.
                val checkingInheritance = actualElementValue.trace
                    .getPrecedingValuesSequence()
                    .any { it.trace.extractPsiElementOrNull() == refinedElementValue }
                // When the consumer returns false, both this loop and the index walk stop.
                if (checkingInheritance && !consumer.process(propertyElementInMergedTree)) return@processOffsetsWithSetting false
            }
            true
        }
    }

    /**
     * Climbs from the element through each enclosing property until none is left, then reverses
     * the chain so the root comes first. For example, settings > kotlin > languageVersion yields
     * "kotlin.languageVersion".
     */
    private fun getSettingPath(element: PsiElement): String? {
        val path = generateSequence(
            getJsonLikePsiWalker(element)
                ?.getParentPropertyAdapter(element)
                ?.let(::PropertyWrapper)
        ) { property ->
            val parent = property.ownElement.parent
            getJsonLikePsiWalker(parent)
                ?.getParentPropertyAdapter(parent)
                ?.let(::PropertyWrapper)
        }.toList()
            .reversed()
        if (path.isEmpty()) return null
        if (!path.first().isSettings) return null // only settings
        if (path.size == 1) return null // the settings node itself
        return path
            .drop(1) // drop the settings node
            .joinToString(".") { it.name!! }
    }
}

// Picks the walker matching the language of the element or of its parent for leaf elements
private fun getJsonLikePsiWalker(element: PsiElement): JsonLikePsiWalker? = when {
    // Leaf tokens are matched by their parent's language, since findElementAt returns leaves.
    element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
    element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
    else -> null
}

/**
 * A single shared executor is reused by every getFirstAmperValueOverride call.
 */
private val amperQueryExecutor = AmperQueryExecutor()

/**
 * Returns the first overriding property found, or null if there is none. By default it searches
 * all Amper files in the project.
 */
fun getFirstAmperValueOverride(
  element: PsiElement,
  searchScope: SearchScope = AmperFileGlobalSearchScope(element.project)
): PsiElement? {
    val processor = CommonProcessors.FindFirstProcessor<PsiElement>()
    val params = DefinitionsScopedSearch.SearchParameters(element, searchScope, true)
    amperQueryExecutor.processQuery(params, processor)
    return processor.foundValue
}

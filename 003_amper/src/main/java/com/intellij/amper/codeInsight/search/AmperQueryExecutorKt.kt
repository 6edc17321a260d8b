package com.intellij.amper.codeInsight.search

import com.intellij.amper.codeInsight.AmperFileGlobalSearchScope
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.util.CommonProcessors

/**
 * The executor holds no fields, so one instance serves every call.
 */
private val amperQueryExecutor = AmperQueryExecutor()

fun getFirstAmperValueOverride(
  element: PsiElement,
  searchScope: SearchScope = AmperFileGlobalSearchScope(element.project)
): PsiElement? {
    // Stops at the first match; null means no override was found in the scope.
    val processor = CommonProcessors.FindFirstProcessor<PsiElement>()
    val params = DefinitionsScopedSearch.SearchParameters(element, searchScope, true)
    amperQueryExecutor.processQuery(params, processor)
    return processor.foundValue
}

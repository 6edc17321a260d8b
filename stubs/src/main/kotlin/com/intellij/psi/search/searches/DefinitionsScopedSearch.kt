// Stand-in for the IDE host's definitions search ("go to implementation"): the executors registered as
// `definitionsScopedSearch` in plugin.xml find the definitions of an element.
package com.intellij.psi.search.searches

import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.util.Query

object DefinitionsScopedSearch {
    private val EP_NAME = ExtensionPointName<QueryExecutorBase<PsiElement, SearchParameters>>("com.intellij.definitionsScopedSearch")

    class SearchParameters(val element: PsiElement, val scope: SearchScope, @Suppress("UNUSED_PARAMETER") checkDeep: Boolean) {
        val project: Project get() = element.project
    }

    /** The definitions in the project, from each executor until one stops. */
    @JvmStatic
    fun search(element: PsiElement): Query<PsiElement> = Query { consumer ->
        val parameters = SearchParameters(element, GlobalSearchScope.projectScope(element.project), true)
        EP_NAME.extensionList.all { it.execute(parameters, consumer) }
    }
}

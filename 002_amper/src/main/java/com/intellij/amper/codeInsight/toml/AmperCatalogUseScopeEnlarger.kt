/*
 * Widens the use scope of any element in a Gradle version catalog to the project's Amper files,
 * because module files refer to catalog entries; elements from other files get null.
 */
package com.intellij.amper.codeInsight.toml

import com.intellij.amper.codeInsight.AmperFileGlobalSearchScope
import com.intellij.amper.isGradleCatalog
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.UseScopeEnlarger

internal class AmperCatalogUseScopeEnlarger : UseScopeEnlarger() {
    override fun getAdditionalUseScope(element: PsiElement): SearchScope? {
        // Module files refer to the catalog
        val catalog = element.containingFile?.originalFile ?: return null
        return if (catalog.isGradleCatalog()) AmperFileGlobalSearchScope(project = element.project) else null
    }
}

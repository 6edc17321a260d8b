/*
 * Gives an IDE reference into the Gradle version catalog, used to navigate to a catalog entry, to
 * complete entries and to rename one. Each operation hands the element to AmperCatalogResolver or
 * to the dependency helpers.
 */
package com.intellij.amper.codeInsight.reference

import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.amper.codeInsight.catalog.findParentDependenciesSection
import com.intellij.amper.codeInsight.catalog.getDependencyNames
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase

internal class AmperGradleCatalogReference(element: PsiElement) : PsiReferenceBase<PsiElement>(element) {
    override fun resolve(): PsiElement? {
        return AmperCatalogResolver.getCatalogPsiElement(element)
    }

    override fun getVariants(): Array<Any> {
        val dependenciesSection = findParentDependenciesSection(element)
        val existingDependencies = getDependencyNames(dependenciesSection)
        // Completion leaves out any variant whose lookup string is already listed in the enclosing
        // dependencies section. If there is no such section, getDependencyNames returns an empty
        // set and nothing is filtered.
        return AmperCatalogResolver.getVariants(element).filterNot { existingDependencies.contains(it.lookupString) }.toTypedArray()
    }

    override fun handleElementRename(newElementName: String): PsiElement {
        // The new catalog name becomes a dotted accessor. For example, "my-lib_core" becomes
        // "libs.my.lib.core", which is written back as "$libs.my.lib.core". If the replacement
        // yields null, the element itself is returned.
        val alias = "libs." + newElementName.replace("-", ".").replace("_", ".")
        return element.replaceWithDependency(alias = "\$$alias") ?: element
    }
}

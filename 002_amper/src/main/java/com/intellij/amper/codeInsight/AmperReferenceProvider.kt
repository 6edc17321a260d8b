package com.intellij.amper.codeInsight

import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet
import com.intellij.util.ProcessingContext

/**
 * The references of a value in an Amper file, by the property it belongs to: an entry of `modules` names module
 * directories, a `$catalog.alias` entry of a dependency list refers to its catalog entry.
 */
class AmperReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
        if (element.psiWalker?.getParentPropertyAdapter(element)?.name == "modules") arrayOf(*FileReferenceSet(element).allReferences)
        else listOfNotNull(AmperCatalogResolver.getCatalogReference(element)).toTypedArray()
}

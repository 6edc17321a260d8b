package com.intellij.amper.codeInsight

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

/**
 * The references of a value in an Amper file, by the property it belongs to (see [references]); for an entry
 * with options (`- ../lib: exported`) the property holding the entry.
 */
class AmperReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
        references(element.psiWalker?.getParentPropertyAdapter(if (element.asProperty != null) element.parent else element)?.name, element)
}

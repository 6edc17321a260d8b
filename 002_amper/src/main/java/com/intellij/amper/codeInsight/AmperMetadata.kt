package com.intellij.amper.codeInsight

import com.intellij.amper.lang.AmperContextualElement
import com.intellij.amper.lang.impl.getContextNames
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.parents
import org.jetbrains.amper.frontend.api.linkAmperValues

/**
 * Links the properties of this module, template or project file to the schema values they set
 * (`linkedAmperValue`, `linkedAmperNode`); a file that cannot be read is left as it is.
 */
fun PsiFile.applyAmperMetadataSafely() {
    try {
        linkAmperValues(this)
    } catch (e: Exception) {
        if (e is ControlFlowException) throw e
        logger<AmperProduct>().warn("Cannot read $name", e)
    }
}

/**
 * The platforms [element] is written for: the `@` qualifiers of the keys above it (`settings@jvm`) or the
 * context names around it (`@jvm`); the product's platforms when there are none.
 */
fun collectContextsAtElement(element: PsiElement, product: AmperProduct?): List<String> =
    element.parents(true).flatMap { e ->
        (e as? AmperContextualElement)?.getContextNames() ?: e.asProperty?.name?.substringAfter('@', "")?.split('+')?.filter { it.isNotEmpty() }.orEmpty()
    }.toList().ifEmpty { product?.platforms.orEmpty() }

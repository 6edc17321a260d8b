package com.intellij.amper.codeInsight

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase

/**
 * A platform in a qualified key (`jvm` in `dependencies@jvm+android`): it resolves to its entry in the product's
 * `platforms`, or to the alias of that name; completion offers the qualifiers of the module's product.
 */
class AmperPlatformReference(element: PsiElement, range: TextRange) : PsiReferenceBase<PsiElement>(element, range, soft = true) {
    override fun resolve(): PsiElement? {
        val file = element.containingFile
        return file.findProductPlatforms()?.arrayElements?.firstOrNull { it.stringValue == canonicalText }
            ?: file.aliasProperties().firstOrNull { it.name == canonicalText }?.nameElement
    }

    override fun getVariants(): Array<Any> = element.product?.combinedForCompletion(false).orEmpty().toTypedArray()
}

package com.intellij.amper.codeInsight.schema

import com.intellij.amper.codeInsight.psiWalker
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

/**
 * One step from the root of an Amper file to an element: a property of an object, or an item of an array.
 */
sealed class AmperElementPathStep {
    data class ObjectItem(val name: String) : AmperElementPathStep()
    data class ArrayItem(val index: Int) : AmperElementPathStep()
}

/**
 * The steps from the file's root value to [element], outermost first; empty outside Amper files.
 */
fun buildAmperElementPath(element: PsiElement): List<AmperElementPathStep> {
    val walker = element.psiWalker ?: return emptyList()
    val path = mutableListOf<AmperElementPathStep>()
    var current = element
    while (true) {
        val property = walker.getParentPropertyAdapter(current)
        val container = walker.getParentContainer(current)
        if (property != null && (container == null || PsiTreeUtil.isAncestor(container, property.delegate, true))) {
            property.name?.let { path += AmperElementPathStep.ObjectItem(it) }
            current = walker.getParentContainer(property.delegate) ?: break
        } else if (container != null) {
            val items = walker.createValueAdapter(container)?.asArray?.elements.orEmpty()
            val index = items.indexOfFirst { PsiTreeUtil.isAncestor(it.delegate, current, false) }
            if (index >= 0) path += AmperElementPathStep.ArrayItem(index)
            current = container
        } else break
    }
    return path.asReversed()
}

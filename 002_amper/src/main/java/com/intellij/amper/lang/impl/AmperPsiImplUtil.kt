package com.intellij.amper.lang.impl

import com.intellij.amper.lang.AmperContextBlock
import com.intellij.amper.lang.AmperContextName
import com.intellij.amper.lang.AmperContextualElement
import com.intellij.amper.lang.AmperContextualStatement
import com.intellij.amper.lang.AmperFile
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperValue
import com.intellij.psi.PsiElement

/** The properties of the file, those under context names included. */
fun AmperFile.getPropertyList(): List<AmperProperty> = elementsOf(children.asList()) { it as? AmperProperty }

/** The properties between the braces, those under context names included. */
fun AmperObject.getPropertyList(): List<AmperProperty> = elementsOf(objectElementList) { it as? AmperProperty }

/** The items of a collection (values between the braces), those under context names included. */
fun AmperObject.getCollectionItems(): List<AmperValue> = elementsOf(objectElementList) { it as? AmperValue }

private fun <T> elementsOf(elements: List<PsiElement>, cast: (PsiElement) -> T?): List<T> = elements.flatMap {
    cast(it)?.let(::listOf) ?: when (it) {
        is AmperContextualStatement -> listOfNotNull(cast(it.objectElement))
        is AmperContextBlock -> elementsOf(it.children.asList(), cast)
        else -> emptyList()
    }
}

/** The names without `@`. */
fun AmperContextualElement.getContextNames(): List<String> = contextNameList.mapNotNull { it.getName() }

fun AmperContextName.getName(): String? = text.removePrefix("@").takeIf { it.isNotEmpty() }

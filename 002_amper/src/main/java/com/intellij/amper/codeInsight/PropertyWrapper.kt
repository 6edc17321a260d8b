/*
 * Gives PSI-level access to one JSON-like property adapter: its name, its own element, and the
 * elements holding its name and value.
 */
package com.intellij.amper.codeInsight

import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.adapters.JsonPropertyAdapter

class PropertyWrapper(private val property: JsonPropertyAdapter) {
    val name: String? get() = property.name
    val ownElement: PsiElement get() = property.delegate
    val nameElement: PsiElement? get() = property.nameValueAdapter?.delegate
    /**
     * Null when the property has zero or several values, because singleOrNull returns an element
     * only when exactly one exists.
     */
    val valueElement: PsiElement? get() = property.values.singleOrNull()?.delegate
}

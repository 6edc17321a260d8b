/*
 * Adds name/value properties to one PSI object element through a JSON-like syntax adapter,
 * creating each property in that element's project before attaching it.
 */
package com.intellij.amper.codeInsight

import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter

class ObjectBuilder(private val adapter: JsonLikeSyntaxAdapter, private val objectElement: PsiElement) {
    fun put(name: String, value: String) {
        val prop = adapter.createProperty(name, value, objectElement.project)
        adapter.addProperty(objectElement, prop);
    }
}

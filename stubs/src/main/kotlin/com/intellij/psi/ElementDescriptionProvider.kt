// Stand-in for the IDE host's element descriptions: how an element is named in usage views, highlighting
// and refactoring dialogs, by the `elementDescriptionProvider` extensions registered in plugin.xml.
package com.intellij.psi

/** Where a description is shown. */
interface ElementDescriptionLocation

interface ElementDescriptionProvider {
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}

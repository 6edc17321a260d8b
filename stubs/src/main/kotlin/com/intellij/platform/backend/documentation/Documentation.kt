// Stand-in for the IDE host's documentation API: the target of quick documentation at an element, the
// providers that find it, and its content (HTML, possibly computed later).
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

interface DocumentationTarget {
    fun createPointer(): Pointer<out DocumentationTarget>
    fun computePresentation(): TargetPresentation
    fun getNavigatable(): Navigatable? = null
    fun computeDocumentation(): DocumentationResult? = null
    fun computeDocumentationHint(): String? = null
}

/** Registered as `platform.backend.documentation.psiTargetProvider`: the target for [element] (at the caret: [originalElement]). */
interface PsiDocumentationTargetProvider {
    fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget?
}

sealed interface DocumentationResult {
    class Documentation(val html: String) : DocumentationResult
    class AsyncDocumentation(val supplier: suspend () -> DocumentationResult?) : DocumentationResult

    companion object {
        @JvmStatic fun documentation(html: String): DocumentationResult = Documentation(html)
        @JvmStatic fun documentation(content: DocumentationContent): DocumentationResult = Documentation(content.html)
        @JvmStatic fun asyncDocumentation(supplier: suspend () -> DocumentationResult?): DocumentationResult = AsyncDocumentation(supplier)
    }
}

class DocumentationContent private constructor(val html: String) {
    companion object {
        @JvmStatic fun content(html: String) = DocumentationContent(html)
    }
}

// Stand-in for the IDE host's annotators: registered as `annotator` for a language and called on each
// element of a file; what they create (range, severity, message, text attributes) is what the editor highlights.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val INFORMATION = HighlightSeverity("INFORMATION")
    }
}

interface Annotator {
    fun annotate(element: PsiElement, holder: AnnotationHolder)
}

/** [message] is null for a silent annotation, which only colours its range. */
class Annotation(val range: TextRange, val severity: HighlightSeverity, val message: String?, val textAttributes: TextAttributesKey?)

/** Takes the annotations made while [element] is annotated (their default range) into [annotations]. */
class AnnotationHolder(private val element: PsiElement, val annotations: MutableList<Annotation> = mutableListOf()) {
    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(severity, message)
    fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(severity, null)

    inner class AnnotationBuilder internal constructor(private val severity: HighlightSeverity, private val message: String?) {
        private var range = element.textRange
        private var attributes: TextAttributesKey? = null

        fun range(range: TextRange) = apply { this.range = range }
        fun textAttributes(key: TextAttributesKey) = apply { attributes = key }
        fun create() {
            annotations += Annotation(range, severity, message, attributes)
        }
    }
}

typealias AnnotationBuilder = AnnotationHolder.AnnotationBuilder

// Stand-in for the IDE host's annotators: registered as `annotator` for a language and called on each
// element of a file; what they create (range, severity, message, text attributes, fixes) is what the editor
// highlights.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val INFORMATION = HighlightSeverity("INFORMATION")
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING")
        @JvmField val WARNING = HighlightSeverity("WARNING")
        @JvmField val ERROR = HighlightSeverity("ERROR")
    }
}

interface Annotator {
    fun annotate(element: PsiElement, holder: AnnotationHolder)
}

/** [message] is null for a silent annotation, which only colours its range. */
class Annotation(
    val range: TextRange,
    val isFileLevel: Boolean,
    val severity: HighlightSeverity,
    val message: String?,
    val tooltip: String?,
    val highlightType: ProblemHighlightType?,
    val textAttributes: TextAttributesKey?,
    val fixes: List<CommonIntentionAction>,
)

/** Takes the annotations made while [element] is annotated (their default range) into [annotations]. */
class AnnotationHolder(private val element: PsiElement, val annotations: MutableList<Annotation> = mutableListOf()) {
    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(severity, message)
    fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(severity, null)

    inner class AnnotationBuilder internal constructor(private val severity: HighlightSeverity, private val message: String?) {
        private var range = element.textRange
        private var fileLevel = false
        private var highlightType: ProblemHighlightType? = null
        private var tooltip: String? = null
        private var attributes: TextAttributesKey? = null
        private val fixes = mutableListOf<CommonIntentionAction>()

        fun fileLevel() = apply { fileLevel = true }
        fun range(element: PsiElement) = apply { range = element.textRange }
        fun range(range: TextRange) = apply { this.range = range }
        fun highlightType(type: ProblemHighlightType) = apply { highlightType = type }
        fun tooltip(tooltip: String) = apply { this.tooltip = tooltip }
        fun textAttributes(key: TextAttributesKey) = apply { attributes = key }
        fun withFix(fix: CommonIntentionAction) = apply { fixes += fix }
        fun create() {
            annotations += Annotation(range, fileLevel, severity, message, tooltip, highlightType, attributes, fixes.toList())
        }
    }
}

typealias AnnotationBuilder = AnnotationHolder.AnnotationBuilder

/*
 * Highlights the platform part of keys written as key@platform+platform in YAML or Amper files.
 * annotate chooses a JSON-like walker from the element's kind and stops unless the element is the
 * own element of its parent property. It then splits the property name at '@' and '+' and adds
 * information-level annotations: platform names styled as strings, '@' as a comma and '+' as a
 * number.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.startOffset
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

class AmperPlatformAnnotatorForYaml : Annotator, DumbAware {
    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        // A leaf counts too when its parent belongs to the same language, so tokens inside a key
        // are covered; other elements get no walker and return below.
        val walker: JsonLikePsiWalker? = if (element is YAMLPsiElement || element is LeafPsiElement && element.parent is YAMLPsiElement) {
            YamlJsonPsiWalker.INSTANCE
        } else if (element is AmperElement || element is LeafPsiElement && element.parent is AmperElement) {
            AmperJsonLikePsiWalker
        } else {
            null
        }
        // Only the property's own element is annotated, so each key is handled once.
        val adapterForAnnotation = walker?.getParentPropertyAdapter(element)?.let { PropertyWrapper(it) }
            ?.let { if (it.ownElement == element) it else null } ?: return

        // Keys have the form "key@platform+platform"
        val keyParts = adapterForAnnotation.name?.split("@") ?: return
        // A name without '@' has no platform part and gets no highlighting.
        if (keyParts.size == 1) return
        val keyText = keyParts[0]
        val modifiers = keyParts[1]
        // Example: for "settings@android+ios", keyText has length 8, so "android" starts at offset
        // 9 with length 7, innerOffset becomes 17, and "ios" is marked at 17.
        var innerOffset = keyText.length + 1
        modifiers.split("+").filter { it.isNotBlank() }.forEach {
            val range = TextRange.from(element.startOffset + innerOffset, it.length)
            holder.newSilentAnnotation("platform")
                .range(range)
                .textAttributes(DefaultLanguageHighlighterColors.STRING)
                .create()
            innerOffset += it.length + 1
        }
        // Separators are marked by their index in the full name, independent of the offsets
        // counted above.
        adapterForAnnotation.name?.forEachIndexed { index, char ->
            if (char == '@') {
                holder.newSilentAnnotation("annotator")
                    .range(TextRange.from(element.startOffset + index, 1))
                    .textAttributes(DefaultLanguageHighlighterColors.COMMA)
                    .create()
            }
            if (char == '+') {
                holder.newSilentAnnotation("separator")
                    .range(TextRange.from(element.startOffset + index, 1))
                    .textAttributes(DefaultLanguageHighlighterColors.NUMBER)
                    .create()
            }
        }
    }

    /**
     * In unit-test mode the annotation carries a description that tests can match; otherwise it is
     * silent.
     */
    private fun AnnotationHolder.newSilentAnnotation(testDescription: String): AnnotationBuilder =
        if (ApplicationManager.getApplication().isUnitTestMode) newAnnotation(HighlightSeverity.INFORMATION, testDescription) else newSilentAnnotation(HighlightSeverity.INFORMATION)
}

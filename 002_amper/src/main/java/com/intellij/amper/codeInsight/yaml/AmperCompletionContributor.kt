/*
 * Hooks Amper YAML files into code completion: the init block sends basic completion on scalar
 * values and keys to AmperCompletionProvider, and invokeAutoPopup opens the popup when '$' is
 * typed. beforeCompletion runs first and may widen the replaced range to the whole key token.
 * fillCompletionVariants then matches against the text from the element start up to the caret when
 * the key already holds a dependencies@ or settings@ qualifier.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.amper.fromAmperFile
import com.intellij.amper.isAmperFile
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLTokenTypes
import org.jetbrains.yaml.psi.YAMLKeyValue

/**
 * Completes platform-qualified keys such as dependencies@<PLATFORM> in Amper files.
 */
@Suppress("UnstableApiUsage")
internal class AmperCompletionContributor : CompletionContributor(), DumbAware {
    init{
        // Matches a leaf whose parent is a plain or quoted scalar node.
        val insertedKey = PlatformPatterns.psiElement()
            .withParent(
                PlatformPatterns.psiElement()
                    .withElementType(
                        TokenSet.create(
                            YAMLElementTypes.SCALAR_PLAIN_VALUE,
                            YAMLElementTypes.SCALAR_QUOTED_STRING,
                        )
                    )
            )
        // Either leaf shape qualifies, but only inside an Amper file.
        extend(CompletionType.BASIC,
            PlatformPatterns.psiElement()
                .andOr(
                    insertedKey,

                    PlatformPatterns.psiElement(YAMLTokenTypes.SCALAR_KEY)
                )
                .with (fromAmperFile()),
            AmperCompletionProvider()
        )
    }

    @Deprecated("Deprecated but it's fine to use here as we depend only on the file")
    override fun invokeAutoPopup(position: PsiElement, typeChar: Char): Boolean {
        // The original file is checked because completion may run on a copy of the file.
        val file = position.containingFile.originalFile
        return file.isAmperFile() && typeChar == '$'
    }

    override fun beforeCompletion(context: CompletionInitializationContext) {
        val originalFile = context.file.originalFile
        if (!originalFile.isAmperFile()) return
        // Only leaves directly inside a YAMLKeyValue are adjusted; anything else keeps the default
        // replacement range.
        val elementAt = context.file.findElementAt(context.startOffset) ?: return
        val parent = elementAt.parent
        if (parent !is YAMLKeyValue) {
            return
        }
        val index = parent.keyText.indexOf('@')
        // Replacement reaches the token end only when '@' is at or after the caret. For example,
        // with dependencies@X starting at 100 and the caret at 103, 12+100 >= 103 holds, so the
        // qualifier is replaced too. With the caret at 114 the default range stays.
        if (index != -1 && index + parent.startOffset >= context.startOffset) {
            context.replacementOffset = elementAt.endOffset
        }
    }

    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        val element = parameters.position
        val text = element.text
        // The range check below uses this relative offset to exclude the element's first offset
        // and its end.
        val caretOffset = parameters.offset - element.textRange.startOffset

        if (caretOffset in 1..<text.length &&
            (text.contains("dependencies@") || text.contains("settings@")) &&
            CompletionUtil.findReferencePrefix(parameters) != null) {

            // With the caret after "dep" in dependencies@X, the prefix is "dep", taken from the
            // element start rather than computed by the platform.
            val prefixUntilCompletionCaret = text.substring(0, caretOffset)

            val opResult = result.withPrefixMatcher(
                prefixUntilCompletionCaret
            )
            super.fillCompletionVariants(
                parameters, opResult
            )
            // The later contributors run now, with their results passed on through opResult.
            opResult.runRemainingContributors(parameters, true)
        } else {
            // Otherwise the default prefix and result set are used.
            super.fillCompletionVariants(parameters, result)
        }
    }
}

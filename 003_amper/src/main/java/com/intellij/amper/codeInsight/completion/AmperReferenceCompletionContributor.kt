/*
 * Registers basic completion for a YAML scalar's child element in Amper plugin files whose text
 * matches likeAmperReference. AmperReferenceCompletionProvider supplies the suggestions for these
 * positions.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.amper.fromAmperPluginFile
import com.intellij.amper.codeInsight.likeAmperReference
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.patterns.PlatformPatterns.psiElement
import org.jetbrains.yaml.psi.YAMLScalar

internal class AmperReferenceCompletionContributor : CompletionContributor() {
    init {
        extend(
            CompletionType.BASIC,
            psiElement()
                .withParent(psiElement(YAMLScalar::class.java))
                .with(fromAmperPluginFile())
                .withText(likeAmperReference()),
            AmperReferenceCompletionProvider(),
        )
    }
}

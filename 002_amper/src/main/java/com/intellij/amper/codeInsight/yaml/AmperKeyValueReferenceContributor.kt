/*
 * Chooses where AmperReferenceProvider runs in Amper YAML files; the provider itself builds the
 * references. It is registered twice. One registration covers plain or quoted scalars that are
 * list entries or values of a few named keys. The other covers key-value pairs whose grandparent
 * is a sequence item.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.amper.codeInsight.AmperReferenceProvider
import com.intellij.amper.fromAmperFile
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.tree.TokenSet
import com.intellij.util.ProcessingContext
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLSequenceItem

@Suppress("UnstableApiUsage")
internal class AmperKeyValueReferenceContributor: PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        // This is the base pattern for the first registration only: plain or quoted scalars in an
        // Amper file.
        val scalarTextPattern = PlatformPatterns.psiElement()
            .with(fromAmperFile())
            .withElementType(TokenSet.create(
                YAMLElementTypes.SCALAR_PLAIN_VALUE,
                YAMLElementTypes.SCALAR_QUOTED_STRING,
            ))

        // A scalar qualifies if it is a sequence entry, or if it is a mapping value whose key is
        // propertiesFile, file, usernameKey or passwordKey.
        registrar.registerReferenceProvider(
            scalarTextPattern.andOr(
                PlatformPatterns.psiElement().withParent(YAMLSequenceItem::class.java),
                PlatformPatterns.psiElement().withParent(
                    YAMLKeyValue::class.java).andOr(
                    PlatformPatterns.psiElement().with(valueWithKey("propertiesFile")),
                    PlatformPatterns.psiElement().with(valueWithKey("file")),
                    PlatformPatterns.psiElement().with(valueWithKey("usernameKey")),
                    PlatformPatterns.psiElement().with(valueWithKey("passwordKey")),
                ),
            ),
            AmperReferenceProvider()
        )

        // Matches whole key-value pairs whose grandparent is a YAMLSequenceItem, such as an entry
        // of a mapping inside a list element.
        registrar.registerReferenceProvider(
            PlatformPatterns.psiElement(YAMLKeyValue::class.java).with(fromAmperFile()).withSuperParent(2,
                YAMLSequenceItem::class.java),
            AmperReferenceProvider()
        )
    }

    /**
     * The condition holds only when the element's parent is a YAMLKeyValue whose key text equals
     * key. A null parent gives false.
     */
    private fun valueWithKey(key: String): PatternCondition<PsiElement> =
        object : PatternCondition<PsiElement>("yaml-value-with-key") {
            override fun accepts(psiElement: PsiElement, processingContext: ProcessingContext?): Boolean {
                val keyValue = psiElement.parent as YAMLKeyValue?
                return keyValue?.keyText == key
            }
        }
}

/*
 * Gives each platform after the '@' of a YAML key its own AmperPlatformReference, with a range
 * relative to the key-value element.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.amper.codeInsight.AmperPlatformReference
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.yaml.psi.YAMLKeyValue

/** A reference to each platform after the `@` of a key: `jvm` and `android` in `dependencies@jvm+android`. */
class AmperPlatformReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        // A key without '@' gets no references.
        val key = (element as YAMLKeyValue).key ?: return PsiReference.EMPTY_ARRAY
        val at = key.text.indexOf('@').takeIf { it >= 0 } ?: return PsiReference.EMPTY_ARRAY
        // For the key `dependencies@jvm+android` starting at 0, the first range starts at 13.
        // `jvm` covers 13 to 16, start moves to 17, and `android` covers 17 to 24.
        var start = key.startOffsetInParent + at + 1
        return StringUtil.unquoteString(key.text).substringAfter('@').split('+').map { platform ->
            AmperPlatformReference(element, TextRange.from(start, platform.length)).also { start += platform.length + 1 }
        }.toTypedArray()
    }
}

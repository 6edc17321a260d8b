/*
 * Registers AmperPlatformReferenceProvider for YAML key-value elements, limited by the
 * fromAmperFile() condition, so these references are offered only for matching elements.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.amper.fromAmperFile
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import org.jetbrains.yaml.psi.YAMLKeyValue

class AmperPlatformReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registrar.registerReferenceProvider(
            PlatformPatterns.psiElement(YAMLKeyValue::class.java).with(fromAmperFile()),
            AmperPlatformReferenceProvider())
    }
}

/*
 * Limits renaming of key segments in Gradle version catalogs. The pattern selects TomlKeySegment
 * elements whose original containing file is a catalog, and for those a new name is accepted only
 * when it fully matches the identifier regex.
 */
package com.intellij.amper.codeInsight.toml

import com.intellij.amper.isGradleCatalog
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.refactoring.rename.RenameInputValidator
import com.intellij.util.ProcessingContext
import org.toml.lang.psi.TomlKeySegment

/**
 * One or more letters, digits, underscores or hyphens. Because matches() needs the whole string to
 * fit, "my-lib_2" passes while "my.lib" or an empty name fails.
 */
private val tomlIdentifierRegex = "[0-9_\\-a-zA-Z]+".toRegex()

internal class AmperVersionCatalogRenameInputValidator : RenameInputValidator {
    override fun getPattern(): ElementPattern<out PsiElement?> {
        return PlatformPatterns.psiElement(TomlKeySegment::class.java)
            .with(object : PatternCondition<TomlKeySegment?>("Amper Gradle catalog extension") {
                override fun accepts(t: TomlKeySegment, context: ProcessingContext?): Boolean {
                    val existingOriginal = t.containingFile?.originalFile
                    return existingOriginal?.isGradleCatalog() ?: false
                }
            })
    }

    override fun isInputValid(
        newName: String,
        element: PsiElement,
        context: ProcessingContext
    ): Boolean {
        return newName.matches(tomlIdentifierRegex)
    }
}

/*
 * Supplies the descriptions shown in usage views, highlight-usages and refactoring dialogs for key
 * segments in a Gradle version catalog. The kind of entry comes from the header of the nearest
 * enclosing TOML table. Keys under "libraries" are described as aliases and keys under "versions"
 * as version references, both taken from bundle messages. Any other element, file, table or
 * location yields null.
 */
package com.intellij.amper.codeInsight.toml

import com.intellij.amper.AmperBundle
import com.intellij.amper.isGradleCatalog
import com.intellij.codeInsight.highlighting.HighlightUsagesDescriptionLocation
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.util.parentOfType
import com.intellij.refactoring.util.RefactoringDescriptionLocation
import com.intellij.usageView.UsageViewLongNameLocation
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.usageView.UsageViewTypeLocation
import org.jetbrains.annotations.Nls
import org.toml.lang.psi.TomlKeySegment
import org.toml.lang.psi.TomlTable

internal class AmperVersionCatalogDescriptionProvider : ElementDescriptionProvider {
    override fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): @Nls String? {
        if (element !is TomlKeySegment) return null
        // Checks the original file so that elements in a non-physical copy of the catalog are
        // still recognized; the value itself serves only as a guard.
        val catalogFile = element.containingFile?.originalFile?.takeIf { it.isGradleCatalog() } ?: return null
        // A key outside any table gets no description.
        val rootTable = element.parentOfType<TomlTable>() ?: return null

        val elementName = element.name
        if (elementName == null) return null
        return when {
            location is UsageViewTypeLocation -> {
                // The type location gives only the kind of entry; keys under other tables, such as
                // "plugins", get null.
                when (rootTable.headerText) {
                    "libraries" -> AmperBundle.message("element.description.version.catalog.alias")
                    "versions" -> AmperBundle.message("element.description.version.catalog.version.ref")
                    else -> null
                }
            }

            // Short and long name locations both use the bare key name.
            location is UsageViewShortNameLocation || location is UsageViewLongNameLocation -> {
                element.name
            }

            // These locations join the kind and the quoted name. For example, key kotlin under
            // "versions" gives the version-ref message followed by ' "kotlin"'.
            location is HighlightUsagesDescriptionLocation || location is RefactoringDescriptionLocation -> {
                when (rootTable.headerText) {
                    "libraries" -> AmperBundle.message("element.description.version.catalog.alias") + " \"" + elementName + '"'
                    "versions" -> AmperBundle.message("element.description.version.catalog.version.ref") + " \"" + elementName + '"'
                    else -> null
                }
            }

            else -> null
        }
    }
}

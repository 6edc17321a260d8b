/*
 * Quick fix that adds Compose dependencies to an Amper module file. applyFix first deletes empty
 * dependency sections, then calls doAddDependencies once or twice, and finally calls
 * fixupTopLevelWhitespace. Two facts decide what happens: whether the module has the jvm product,
 * and whether it is a library. Together they choose which sections may be dropped and where the
 * desktop dependency goes.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.addDependenciesToModuleFile
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.findAllDependenciesProperties
import com.intellij.amper.codeInsight.findProduct
import com.intellij.amper.codeInsight.isLibrary
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

internal class AddComposeDependenciesFix: LocalQuickFix {

    override fun getFamilyName(): String = AmperBundle.message("intentions.add.compose.dependencies.name")

    /**
     * Returning true makes the platform run applyFix inside a write action, which the PSI
     * deletions and insertions need.
     */
    override fun startInWriteAction(): Boolean = true

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // originalFile maps a non-physical copy back to the file it was copied from, so the edits
        // land in the real module file.
        val originalFile = descriptor.psiElement.containingFile.originalFile
        applyFix(originalFile)
    }

    fun applyFix(originalFile: PsiFile) {
        val hasJvm = findProduct(originalFile, "jvm") != null
        val lib = isLibrary(originalFile)
        // Empty sections are deleted first, so the inserter finds only sections that still exist
        // in the file.
        cleanDependencyProperties(originalFile)
        // Example: a jvm application gets foundation, material3 and desktop.currentOs in the
        // unqualified section. A jvm library gets only the first two here, and desktop.currentOs
        // goes under the jvm suffix on the next line. A module without jvm gets just the first
        // two.
        doAddDependencies(null, originalFile, if (hasJvm && !lib) allDependencies + jvmDependencies else allDependencies)
        if (hasJvm && lib) doAddDependencies("jvm", originalFile, jvmDependencies)
        fixupTopLevelWhitespace(originalFile)
    }

    fun doAddDependencies(platform: String?, originalFile: PsiFile, dependenciesToAdd: List<String>) {
        // A null platform gives an empty suffix, which targets the unqualified dependencies
        // section; "jvm" gives "@jvm".
        addDependenciesToModuleFile(originalFile, dependenciesToAdd, platform?.let { "@$it" }.orEmpty())
    }

    fun cleanDependencyProperties(originalFile: PsiFile) {
        val hasJvm = findProduct(originalFile, "jvm") != null
        val hasAndroid = findProduct(originalFile, "android") != null
        val lib = isLibrary(originalFile)

        val dependencyProperties = originalFile.findAllDependenciesProperties().toMutableList()

        // Dependency sections with neither list items nor map entries are removed
        val toDrop = dependencyProperties.mapNotNull { property ->
            when {
                // Plain dependencies is always a candidate. The jvm and android qualified sections
                // are candidates only in a library with that product; every other qualified
                // section is kept.
                property.name == "dependencies" ||
                    hasJvm && lib && property.name == "dependencies@jvm" ||
                    hasAndroid && lib && property.name == "dependencies@android" -> {
                    // The value is read with the YAML walker or the Amper walker according to its
                    // PSI type, and a leaf token counts when its parent has that type.
                    val arrayDelegates = property.valueElement?.let { valueElement ->
                        if (
                            valueElement is YAMLPsiElement ||
                            (valueElement is LeafPsiElement && valueElement.parent is YAMLPsiElement)
                        ) {
                            YamlJsonPsiWalker.INSTANCE.createValueAdapter(valueElement)?.asArray?.elements?.map { it.delegate }
                        } else if (
                            valueElement is AmperElement ||
                            (valueElement is LeafPsiElement && valueElement.parent is AmperElement)
                        ) {
                            AmperJsonLikePsiWalker.createValueAdapter(valueElement)?.asArray?.elements?.map { it.delegate }
                        } else null
                    }
                    when {
                        // A section with at least one list item is kept.
                        !arrayDelegates.isNullOrEmpty() -> {
                            null
                        }
                        // Otherwise the value is read as an object. A missing value, a value no
                        // walker adapts, a non-object value or an object without properties all
                        // give null or empty here, so the property is dropped.
                        property.valueElement?.let { valueElement ->
                            when {
                                valueElement is YAMLPsiElement ||
                                    (valueElement is LeafPsiElement && valueElement.parent is YAMLPsiElement) ->
                                    YamlJsonPsiWalker.INSTANCE
                                valueElement is AmperElement ||
                                    (valueElement is LeafPsiElement && valueElement.parent is AmperElement) ->
                                    AmperJsonLikePsiWalker
                                else -> null
                            }?.createValueAdapter(valueElement)
                        }
                            ?.asObject
                            ?.propertyList
                            ?.map { PropertyWrapper(it) }
                            .isNullOrEmpty() -> property
                        else -> null
                    }
                }
                else -> null
            }
        }
        // Deletion runs after collection finishes.
        toDrop.forEach {
            it.ownElement.delete()
        }
    }

    companion object {
        /**
         * The backslash stops Kotlin string templating, so each entry's text starts with a literal
         * dollar sign.
         */
        val allDependencies = listOf("\$compose.foundation", "\$compose.material3")
        val jvmDependencies = listOf("\$compose.desktop.currentOs")
    }
}

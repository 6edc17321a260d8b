/*
 * Warns when an Amper module declares a product type but its directory has no source folders, or,
 * when a structure generator accepts that type, its src and test folders are empty. A subclass
 * passes the product property to checkForProduct, which reads the type and platform list.
 * checkForEmpty then finds the generators for the type, asks isEmptyModule, and places a warning
 * on the type element. The fixes offered are folder creation when src or test is absent, plus one
 * fix per matching generator.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.AmperModuleStructureGenerator
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.stringValue
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class AmperEmptyModuleInspectionBase : LocalInspectionTool() {

    protected fun checkForProduct(productProperty: PropertyWrapper, file: PsiFile, holder: ProblemsHolder) {
        // The type is either the product value itself or its "type" property
        val typeElement = productProperty.valueElement?.takeIf { it.stringValue != null }
            ?: productProperty.valueElement?.objectProperties?.firstOrNull { it.name == "type" }?.valueElement
        val type = typeElement?.stringValue

        // Non-string entries are dropped, and a missing "platforms" key gives an empty list.
        val platforms = (productProperty.valueElement?.objectProperties?.firstOrNull { it.name == "platforms" }
            ?.valueElement?.arrayElements?.mapNotNull { it.stringValue } ?: emptyList())
            .collapseIosPlatforms()
        // A product with neither a string value nor a string "type" property is skipped silently.
        if (type != null && typeElement != null) {
            checkForEmpty(type, file, typeElement, holder, platforms)
        }
    }

    private fun checkForEmpty(
        type: String,
        file: PsiFile,
        typeElement: PsiElement,
        holder: ProblemsHolder,
        platforms: List<String>,
    ) {
        // A non-empty result both loosens the emptiness test and adds one fix per generator.
        val generators = AmperModuleStructureGenerator.EP_NAME.extensionList.filter { it.accepts(type) }
        if (isEmptyModule(file, generators.isNotEmpty())) {
            val rootDirectory = file.parent
            // True if either src or test is absent, or if the file has no parent directory.
            val anyFoldersToCreate =
                rootDirectory?.findSubdirectory("src") == null || rootDirectory.findSubdirectory("test") == null
            holder.registerProblem(
                typeElement,
                AmperBundle.message("inspections.empty.module"),
                ProblemHighlightType.WARNING,
                *listOfNotNull<LocalQuickFix>(
                    if (anyFoldersToCreate) GenerateSourceFoldersFix() else null,
                    if (anyFoldersToCreate && platforms.size > 1) {
                        GenerateSourceFoldersWithPlatformsFix(platforms)
                    } else null,
                ).plus(generators.map { GenerateModuleStructureFix(it.id) }).toTypedArray()
            )
        }
    }

    private fun isEmptyModule(file: PsiFile, hasStructureGenerator: Boolean): Boolean {
        val virtualFile = file.virtualFile
        val moduleFiles = virtualFile.parent.children.filter { it.name !in infraFiles }
        val moduleFolders = moduleFiles.filter { it.isDirectory }
        val hasSources = moduleFolders.any { it.name == "src" || it.name == "test" }
        // && binds tighter than ||, so a module with a non-empty src counts as empty only when a
        // generator exists and every src/test folder has no children.
        return !hasSources || hasStructureGenerator && moduleFolders.filter { it.name == "src" || it.name == "test" }
            .all { it.children.isEmpty() }
    }

    companion object {
        /**
         * Names excluded from the module directory listing before source folders are looked for.
         */
        private val infraFiles = setOf(
            "settings.gradle.kts",
            "gradlew",
            "gradlew.bat",
            "gradle.properties",
            "gradle",
            ".fleet",
            ".idea",
            ".gradle",
            "amper",
            "amper.bat",
            "build",
        )
    }
}

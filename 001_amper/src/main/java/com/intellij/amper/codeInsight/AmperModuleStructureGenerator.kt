package com.intellij.amper.codeInsight

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.Nls

/**
 * Generates the content of an empty module of the product types it [accepts] (a sample); offered as a fix
 * of the empty-module warning.
 */
interface AmperModuleStructureGenerator {
    val id: String
    val name: @Nls String

    /** A Compose application: Compose is enabled and its dependencies added before the content is generated. */
    val isComposeApp: Boolean

    fun accepts(productType: String): Boolean

    /** Further settings in [moduleFile], before the project is synced. */
    fun applyExtraConfiguration(project: Project, moduleFile: PsiFile)

    fun generateModuleContent(moduleFile: PsiFile)

    companion object {
        val EP_NAME = ExtensionPointName<AmperModuleStructureGenerator>("com.intellij.amper.moduleStructureGenerator")
    }
}

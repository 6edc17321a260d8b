/*
 * Moves an Amper dependency given in colon-separated coordinate notation into a Gradle version
 * catalog, creating libs.versions.toml at the project root when no catalog is found.
 * getPresentation decides both availability and the label. invoke repeats the same search for the
 * enclosing structural element, derives an entry name from the coordinates and hands the catalog
 * edit to addDependencyToCatalog.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.catalog.findGradleCatalog
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.inspections.addDependencyToCatalog
import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.codeInsight.toml.headerText
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.amper.project.AmperProjectManager
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.Presentation
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.childrenOfType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlTable

class AmperCreateCatalogIntentionBase : PsiUpdateModCommandAction<PsiElement>(PsiElement::class.java) {
    override fun getFamilyName(): String = AmperBundle.message("intentions.create.catalog.and.extract")

    override fun getPresentation(context: ActionContext, element: PsiElement): Presentation? {
        val file = element.containingFile
        if (!file.isAmperModuleFile && !file.isAmperTemplateFile) return null

        // The walker follows the element's language, also for a leaf whose parent is YAML or Amper
        // PSI. For other elements there is no walker, so no structural element is found.
        val walker = when {
            element is YAMLPsiElement || element is LeafPsiElement && element.parent is YAMLPsiElement -> YamlJsonPsiWalker
            element is AmperElement || element is LeafPsiElement && element.parent is AmperElement -> AmperJsonLikePsiWalker
            else -> null
        }

        // Climbs from the element through its parents to the nearest one the walker can adapt as a
        // value or that has an enclosing property adapter.
        val structuralElement = generateSequence(element) { it.parent }.firstOrNull { candidate ->
            walker?.createValueAdapter(candidate) != null || walker?.getParentPropertyAdapter(candidate) != null
        } ?: return null
        if (!structuralElement.isDependency) return null

        val dependencyNotation = getDependencyText(structuralElement) ?: return null
        // Requires a colon, as in group:artifact:version, since the entry name is taken from
        // between colons.
        if (":" !in dependencyNotation) return null

        val existingTomlFile = findGradleCatalog(element)
        if (existingTomlFile != null) {
            val tomlFile = existingTomlFile.findPsiFile(context.project()) as? TomlFile ?: return null
            // An existing catalog that already has a libraries table hides the action, as does a
            // catalog whose PSI is not a TomlFile.
            if (tomlFile.childrenOfType<TomlTable>().any { it.headerText == "libraries" }) return null
        }

        val text = if (existingTomlFile != null) {
            AmperBundle.message("inspections.can.extract.to.catalog.version.quickfix")
        } else {
            familyName
        }

        return Presentation.of(text)
    }

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        // The project root is resolved up front because a new catalog is created there, and the
        // action stops if the root is missing.
        val projectRoot = VirtualFileManager.getInstance()
            .findFileByNioPath(AmperProjectManager.getInstance(context.project()).projectRoot) ?: return
        val projectPsiRoot = PsiManager.getInstance(context.project()).findDirectory(projectRoot) ?: return

        val walker = when {
            element is YAMLPsiElement || element is LeafPsiElement && element.parent is YAMLPsiElement -> YamlJsonPsiWalker
            element is AmperElement || element is LeafPsiElement && element.parent is AmperElement -> AmperJsonLikePsiWalker
            else -> null
        }

        val structuralElement = generateSequence(element) { it.parent }.firstOrNull { candidate ->
            walker?.createValueAdapter(candidate) != null || walker?.getParentPropertyAdapter(candidate) != null
        } ?: return


        val dependency = getDependencyText(structuralElement) ?: return

        // An existing catalog is reused, and libs.versions.toml is created in the writable project
        // root only when none is found.
        val catalogFile = findGradleCatalog(element)?.findPsiFile(context.project())
            ?: updater.getWritable(projectPsiRoot).createFile("libs.versions.toml")

        if (catalogFile !is TomlFile) return

        // Takes the second colon-separated part with hyphens turned into dots, e.g.
        // org.example:my-lib:1.0 gives my.lib.
        val depName = dependency.substringAfter(":").substringBefore(":").replace("-", ".")

        addDependencyToCatalog(catalogFile, structuralElement, updater, depName)
    }

}

package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.catalog.findGradleCatalog
import com.intellij.amper.codeInsight.inspections.addDependencyToCatalog
import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.findProjectFile
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.Presentation
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlFile

open class AmperCreateCatalogIntentionBase : PsiUpdateModCommandAction<PsiElement>(PsiElement::class.java) {

    override fun getFamilyName(): String =
        AmperBundle.message("intentions.create.catalog.and.extract")

    override fun getPresentation(context: ActionContext, element: PsiElement): Presentation? {
        val file = element.containingFile
        if (!file.isAmperModuleFile() && !file.isAmperTemplateFile()) return null

        val walker = when {
            element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
            element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
            else -> null
        }
        val structuralElement = generateSequence(element) { it.parent }
            .firstOrNull { walker?.createValueAdapter(it) != null || walker?.getParentPropertyAdapter(it) != null }
            ?: return null
        if (!isDependency(structuralElement)) return null

        // Extract the dependency value, or the key of its property when the value is not a string literal
        val dependencyText = with(structuralElement) {
            val extracted = when (this) {
                // A single invocation argument: product type, platform, `$` reference or string literal
                is AmperInvocationElement -> {
                    invocationExpression.arguments.singleOrNull()?.let {
                        val productType = if (it is AmperReferenceExpression && it.text.endsWith("App"))
                            ProductType.values().firstOrNull { p -> p.value == "${it.text.removeSuffix("App")}/app" }
                        else null
                        when {
                            productType != null -> productType.value
                            it is AmperReferenceExpression && Platform.get(it.text) != null -> it.text
                            it is AmperReferenceExpression && it.text.startsWith("$") && it.parent !is AmperReferenceExpression -> it.text
                            else -> {
                                val argumentValue = psiWalker(it)?.createValueAdapter(it)
                                if (argumentValue?.isStringLiteral == true) StringUtil.unquoteString(argumentValue.delegate.text) else null
                            }
                        }
                    }

                }
                else -> null
            }
            extracted ?: run {
                val structuralWalker = psiWalker(this)
                val valueOrKey = structuralWalker?.createValueAdapter(this)
                when {
                    valueOrKey?.isStringLiteral == true -> StringUtil.unquoteString(valueOrKey.delegate.text)
                    else -> structuralWalker?.getParentPropertyAdapter(this)?.name
                }
            }
        } ?: return null

        // it makes sense to suggest extraction only if it looks like a gradle dependency (i.e. `group:name` format)
        if (!dependencyText.contains(":")) return null

        val catalogFile = findGradleCatalog(element)
        // Not offered when the existing catalog already has a [libraries] section
        if (catalogFile != null && catalogFile.readText().contains("[libraries]")) return null

        return Presentation.of(if (catalogFile != null) AmperBundle.message("inspections.can.extract.to.catalog.version.quickfix") else familyName)
    }

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        val root = getRoot(element) ?: return

        val walker = when {
            element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
            element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
            else -> null
        }
        val structuralElement = generateSequence(element) { it.parent }
            .firstOrNull { walker?.createValueAdapter(it) != null || walker?.getParentPropertyAdapter(it) != null }
            ?: return
        // Extract the dependency value, or the key of its property when the value is not a string literal
        val dependencyText = with(structuralElement) {
            val extracted = when (this) {
                // A single invocation argument: product type, platform, `$` reference or string literal
                is AmperInvocationElement -> {
                    invocationExpression.arguments.singleOrNull()?.let {
                        val productType = if (it is AmperReferenceExpression && it.text.endsWith("App"))
                            ProductType.values().firstOrNull { p -> p.value == "${it.text.removeSuffix("App")}/app" }
                        else null
                        when {
                            productType != null -> productType.value
                            it is AmperReferenceExpression && Platform.get(it.text) != null -> it.text
                            it is AmperReferenceExpression && it.text.startsWith("$") && it.parent !is AmperReferenceExpression -> it.text
                            else -> {
                                val argumentValue = psiWalker(it)?.createValueAdapter(it)
                                if (argumentValue?.isStringLiteral == true) StringUtil.unquoteString(argumentValue.delegate.text) else null
                            }
                        }
                    }

                }
                else -> null
            }
            extracted ?: run {
                val structuralWalker = psiWalker(this)
                val valueOrKey = structuralWalker?.createValueAdapter(this)
                when {
                    valueOrKey?.isStringLiteral == true -> StringUtil.unquoteString(valueOrKey.delegate.text)
                    else -> structuralWalker?.getParentPropertyAdapter(this)?.name
                }
            }
        } ?: return

        val gradleDir = root.findSubdirectory("gradle") ?: updater.getWritable(root).createSubdirectory("gradle")
        val catalogFile =
            (gradleDir.findFile("libs.versions.toml") ?: updater.getWritable(gradleDir).createFile("libs.versions.toml"))
                    as? TomlFile ?: return

        val variableName = dependencyText.substringAfter(":").substringBefore(":").replace("-", ".")
        addDependencyToCatalog(catalogFile, structuralElement, updater, variableName)
    }

    // Picks the JSON-like walker matching the element's language (YAML or Amper)
    private fun psiWalker(element: PsiElement): JsonLikePsiWalker? = when {
        element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
        element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
        else -> null
    }

    private fun getRoot(element: PsiElement): PsiDirectory? {
        val projectYaml = element.containingFile.originalFile.parent.findProjectFile()
        if (projectYaml?.parent != null) return projectYaml.parent

        val settingsKts = findGradleSettings(element.containingFile.originalFile.parent)
        return settingsKts?.parent ?: element.containingFile.originalFile.parent
    }

    private fun findGradleSettings(directory: PsiDirectory?): PsiFile? {
        if (directory == null) return null
        return directory.files.firstOrNull { it.name.startsWith("settings.gradle") } ?: findGradleSettings(directory.parent)
    }

}

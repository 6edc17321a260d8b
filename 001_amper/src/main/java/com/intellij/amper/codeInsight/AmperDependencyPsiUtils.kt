package com.intellij.amper.codeInsight

import com.intellij.amper.codeInsight.catalog.findParentDependenciesSection
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.VersionCatalog
import org.jetbrains.amper.frontend.aomBuilder.readProjectModel
import org.jetbrains.amper.frontend.builtInCatalog
import org.jetbrains.amper.frontend.plus
import org.jetbrains.amper.frontend.project.StandaloneAmperProjectContext
import org.jetbrains.amper.frontend.readVersionCatalog
import org.jetbrains.amper.frontend.schema.ComposeSettings
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.problems.reporting.NoopProblemReporter

/**
 * The notation of a dependency entry: the single argument of an invocation (`maven("g:a:v")`), else its string
 * value, else the name of its property (`- g:a:v: exported`).
 */
fun PsiElement.getDependencyText(): String? = when (this) {
    is AmperInvocationElement -> this.invocationExpression.arguments.singleOrNull()?.getStringValue() ?: getDependencyTextFromProperty()
    else -> getDependencyTextFromProperty()
}

/**
 * A string literal is unquoted. Any other value falls back to the name of its parent property.
 */
private fun PsiElement.getDependencyTextFromProperty() : String? =
    psiWalker
        ?.let { walker ->
            walker
                .createValueAdapter(this)
                ?.let { if (it.isStringLiteral) StringUtil.unquoteString(it.delegate.text) else null }
                ?: walker.getParentPropertyAdapter(this)?.name
        }

// References to product types, platforms or "$" variables are taken as written; anything else must be a string literal
private fun PsiElement.getStringValue(): String? = when (this) {
    is AmperReferenceExpression -> this.text.takeIf { t -> t.endsWith("App") }
        ?.let { _ -> ProductType.values().firstOrNull { it.value == this.text.removeSuffix("App") + "/app" } }?.value
        ?: this.text.takeIf { Platform.get(this.text) != null }
        ?: this.text.takeIf { it.startsWith("$") && this.parent !is AmperReferenceExpression }
    else -> null
} ?: this.psiWalker?.createValueAdapter(this)?.let { if (it.isStringLiteral) StringUtil.unquoteString(it.delegate.text) else null }

/** True for an entry of a `dependencies` or `test-dependencies` list, also a platform-qualified one. */
fun isDependency(element: PsiElement): Boolean = findParentDependenciesSection(element) != null

/**
 * Writes [alias] (a `$libs.x` reference or coordinates) as the notation of this dependency entry: as its key when the
 * entry is a property, else in its place. Returns the new element.
 */
fun PsiElement.replaceWithDependency(alias: String): PsiElement? {
    val entry = asProperty
    val created = createProperty(this, if (entry != null) alias else "dependency", alias)?.asProperty ?: return null
    return if (entry != null) entry.nameElement?.replace(created.nameElement!!) else replace(created.valueElement!!)
}

/** The element holding the notation of this dependency entry: of `maven("…")` or `module("…")` the argument, else the entry. */
val PsiElement.notationElement: PsiElement
    get() = (this as? AmperInvocationElement)?.invocationExpression?.arguments?.singleOrNull() ?: this

/** Writes Maven [coordinates] as the notation of this dependency entry; of `maven("…")` only the argument. */
fun PsiElement.replaceCoordinates(coordinates: String): PsiElement? = notationElement.replaceWithDependency(coordinates)

/**
 * The catalog in force for [file]: the entries the build tool defines (Compose, when its module enables it) and
 * the project's `libs.versions.toml` (at the root, or in `gradle/`).
 */
fun getUsedCatalogForFile(file: PsiFile): VersionCatalog? {
    val virtualFile = file.originalFile.virtualFile ?: return null
    val context = StandaloneAmperProjectContext.find(virtualFile, file.project, NoopProblemReporter) ?: return null
    val moduleDir = virtualFile.parent?.toNioPath()
    val fragment = with(NoopProblemReporter) { readProjectModel(context, emptyList()) }.modules
        .firstOrNull { it.source.moduleDir == moduleDir }?.fragments?.firstOrNull { !it.isTest && it.modifier.isEmpty() }
    return builtInCatalog(fragment?.settings?.compose ?: ComposeSettings()) + readVersionCatalog(file.project, context.projectRootDir)
}

/** The entries of the file's dependency lists: each item, or its single property (`- g:a:v: exported`). */
fun PsiFile.dependencyEntries(): List<PsiElement> = findAllDependenciesProperties()
    .flatMap { it.valueElement?.arrayElements.orEmpty() }.map { it.objectProperties?.singleOrNull()?.ownElement ?: it }

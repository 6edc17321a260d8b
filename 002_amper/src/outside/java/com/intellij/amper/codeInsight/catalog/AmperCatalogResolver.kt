/*
 * Finds the project's Gradle version catalog and reads dependency lists written as YAML or Amper
 * elements, using the JSON-like walker that matches the element's language.
 * findParentDependenciesSection climbs from an element to the property that owns its dependency
 * array, keeping it only when its name is a dependencies key. getDependencyNames takes that
 * property and returns the names already listed in it. The reference calls them in that order to
 * filter completion.
 */
package com.intellij.amper.codeInsight.catalog

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

internal fun findGradleCatalog(element: PsiElement): VirtualFile? {
    val project = element.project
    return findGradleCatalog(project)
}

internal fun findGradleCatalog(project: Project): VirtualFile? {
    // This returns null when no project directory can be guessed or when "gradle" or
    // "libs.versions.toml" is missing.
    return ProjectUtil.guessProjectDir(project)?.findChild("gradle")?.findChild("libs.versions.toml")
}

internal fun getDependencyNames(parent: PropertyWrapper?): Set<String> {
    val values = parent?.valueElement

    val jsonValues = values?.let {
        when {
            // A leaf token counts as YAML or Amper according to its parent, so a caret on a bare
            // token still picks the right walker. A value that is not an array gives null.
            it is YAMLPsiElement || it is LeafPsiElement && it.parent is YAMLPsiElement -> {
                YamlJsonPsiWalker.createValueAdapter(it)?.asArray?.elements
            }

            it is AmperElement || it is LeafPsiElement && it.parent is AmperElement -> {
                AmperJsonLikePsiWalker.createValueAdapter(it)?.asArray?.elements
            }

            else -> null
        }
    }

    // For each array item, the name is the unquoted text when the item is a string literal.
    // Otherwise it is the name of the item's parent property.
    return jsonValues?.map { it.delegate }?.mapNotNull { item ->
        when {
            item is YAMLPsiElement || item is LeafPsiElement && item.parent is YAMLPsiElement -> {
                YamlJsonPsiWalker.createValueAdapter(item)?.let {
                    if (it.isStringLiteral)
                        StringUtil.unquoteString(it.delegate.text)
                    else
                        YamlJsonPsiWalker.getParentPropertyAdapter(item)?.name
                } ?: YamlJsonPsiWalker.getParentPropertyAdapter(item)?.name
            }

            item is AmperElement || item is LeafPsiElement && item.parent is AmperElement -> {
                AmperJsonLikePsiWalker.createValueAdapter(item)?.let {
                    if (it.isStringLiteral)
                        StringUtil.unquoteString(it.delegate.text)
                    else
                        AmperJsonLikePsiWalker.getParentPropertyAdapter(item)?.name
                } ?: AmperJsonLikePsiWalker.getParentPropertyAdapter(item)?.name
            }

            else -> null
        } ?: when {
            item is YAMLPsiElement || item is LeafPsiElement && item.parent is YAMLPsiElement -> {
                YamlJsonPsiWalker.createValueAdapter(item)?.asObject?.propertyList?.map { PropertyWrapper(it) }?.singleOrNull()?.name
            }

            item is AmperElement || item is LeafPsiElement && item.parent is AmperElement -> {
                AmperJsonLikePsiWalker.createValueAdapter(item)?.asObject?.propertyList?.map { PropertyWrapper(it) }?.singleOrNull()?.name
            }

            else -> null
        }
    }?.map { it.substringBeforeLast(':') }?.toSet() ?: emptySet()
}

internal fun findParentDependenciesSection(element: PsiElement): PropertyWrapper? {
    val walker: JsonLikePsiWalker? = when {
        element is YAMLPsiElement || element is LeafPsiElement && element.parent is YAMLPsiElement -> {
            YamlJsonPsiWalker
        }

        element is AmperElement || element is LeafPsiElement && element.parent is AmperElement -> {
            AmperJsonLikePsiWalker
        }

        else -> null
    }

    // The element may be a value, a property name or the property itself; the dependency list is
    // the nearest array between the element and its parent container, or the container itself.
    val possibleRoot = if (walker != null && (walker.createValueAdapter(element) != null || (walker.getParentPropertyAdapter(element)?.let { it.values.singleOrNull()?.delegate == element || it.nameValueAdapter?.delegate == element || it.delegate == element } == true))) {
        walker.getParentContainer(element)?.let { container ->
            var potentialRoot = element.parent
            // The climb stops at the container, and the nearest enclosing array wins.
            while (potentialRoot != null && potentialRoot != container) {
                val rootCandidate = walker.createValueAdapter(potentialRoot)?.asArray
                if (rootCandidate != null) {
                    return@let rootCandidate.delegate
                }
                potentialRoot = potentialRoot.parent
            }
            // With no array in between, the container is used only when it is itself an array.
            walker.createValueAdapter(container)?.asArray?.delegate
        }
    } else null

    return possibleRoot?.let { walker?.getParentPropertyAdapter(it)?.let(::PropertyWrapper) }?.takeIf {
        // The name must match "dependencies" or "test-dependencies", optionally followed by "@"
        // and a suffix such as "dependencies@jvm". Any other name gives null.
        it.name?.matches("(test-)?dependencies(@.+)?".toRegex()) == true
    }
}

/*
 * Finds which PSI element to highlight for a dependency in Amper or YAML module files, moves a
 * dependency into the Gradle version catalog's `libraries` table, and finds and rewrites the
 * version of a catalog library entry. `getVersionElementForDependency` sorts a TOML key-value into
 * a `CatalogVersionElement` case, and `updateCatalogVersion` switches on that case to choose the
 * edit, so the case must be found first. All edits go through `ModPsiUpdater.getWritable`, never
 * the original PSI.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.codeInsight.catalog.findGradleCatalog
import com.intellij.amper.codeInsight.toml.headerText
import com.intellij.amper.codeInsight.toml.keyText
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiParserFacade
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlInlineTable
import org.toml.lang.psi.TomlKeySegment
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlLiteral
import org.toml.lang.psi.TomlPsiFactory
import org.toml.lang.psi.TomlTable
import org.toml.lang.psi.TomlValue

val PsiElement.dependencyHighlightElement: PsiElement?
    get() {
        val element = this
        // A reference such as `jvmApp` counts only if some `ProductType` has the value `jvm/app`,
        // built by dropping the `App` suffix and appending `/app`.
        val text = if (element is AmperReferenceExpression && element.text.run {
                endsWith("App") && ProductType.values().any { productType ->
                    productType.value == removeSuffix("App") + "/app"
                }
            }) {
            ProductType.values().find { productType ->
                productType.value == element.text.removeSuffix("App") + "/app"
            }?.value
        } else if (element is AmperReferenceExpression && Platform.get(element.text) != null) {
            element.text
        } else if (element is AmperReferenceExpression && element.text.startsWith("$") && element.parent !is AmperReferenceExpression) {
            element.text
        } else if (element is AmperInvocationElement) {
            // `maven("g:a:v")`: its single argument
            element.getDependencyText()
        } else {
            // YAML elements go through the YAML walker, Amper elements through the Amper one
            val walker: JsonLikePsiWalker? = when {
                element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
                element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
                else -> null
            }
            // A value that is not a string literal gives null here, which sends control to the
            // parent-property fallback below.
            val propValue = walker?.createValueAdapter(element)
            if (propValue?.isStringLiteral == true)
                StringUtil.unquoteString(propValue.delegate.text)
            else
                null
        }
        // `text` is only checked for null, so a match highlights the element itself.
        return if (text != null) {
            element
        } else {
            val walker: JsonLikePsiWalker? = when {
                element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
                element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) -> AmperJsonLikePsiWalker
                else -> null
            }

            // Otherwise the name element of the enclosing property is highlighted; this is null
            // when neither walker applies or no parent property exists.
            walker?.getParentPropertyAdapter(element)?.let { PropertyWrapper(it).nameElement }
        }
    }

/**
 * Returns without any edit if no catalog is found or the found file is not TOML.
 */
fun addDependencyToCatalog(element: PsiElement, updater: ModPsiUpdater, aliasName: String) {
    val catalog = findGradleCatalog(element) ?: return
    val catalogFile = element.manager.findFile(catalog) as? TomlFile ?: return
    addDependencyToCatalog(catalogFile, element, updater, aliasName)
}

fun addDependencyToCatalog(catalog: TomlFile, element: PsiElement, updater: ModPsiUpdater, aliasName: String) {
    val factory = TomlPsiFactory(element.project)
    val whitespaceFactory = PsiParserFacade.getInstance(element.project)

    // Only top-level tables of the catalog file are searched for `libraries`.
    val tables = PsiTreeUtil.getChildrenOfTypeAsList(catalog, TomlTable::class.java)
    val librariesTable = tables.find {
        it.headerText == "libraries"
    } ?: factory.createTable("libraries").let {
        val writableCatalog = updater.getWritable(catalog)
        // A blank line is inserted before a newly created table only when other tables already
        // exist.
        if (tables.isNotEmpty()) {
            writableCatalog.add(factory.createWhitespace("\n\n"))
        }
        // `add` returns the inserted copy, which is the table that later entries must go into.
        writableCatalog.add(it) as TomlTable
    }

    val text = element.getDependencyText() ?: return
    // Dots in the alias become dashes in the TOML key, e.g. alias `foo.bar` gives the key
    // `foo-bar`. The module file still gets `$libs.foo.bar`, and the coordinates are written as a
    // quoted string.
    val catalogElement = factory.createKeyValue(aliasName.replace(".", "-"), "\"${text}\"")
    updater.getWritable(librariesTable).apply {
        // The newline puts the new entry on its own line at the end of the table.
        add(whitespaceFactory.createWhiteSpaceFromText("\n"))
        add(catalogElement)
    }
    // `${'$'}` yields a literal dollar sign, so the element becomes `$libs.<aliasName>`.
    element.replaceWithDependency("${'$'}libs.${aliasName}")
}

fun getVersionElementForDependency(element: PsiElement): CatalogVersionElement? {
    // Non-strict lookup, so `element` may itself be the key-value.
    val keyValue = PsiTreeUtil.getParentOfType(element, TomlKeyValue::class.java, false) ?: return null

    return when (val value = keyValue.value) {
        is TomlLiteral -> {
            // A plain string holds the whole coordinates with the version, e.g. `"g:a:1.0"`.
            CatalogVersionElement.InlineDependency(value)
        }

        is TomlInlineTable -> {
            // An explicit `version` key takes precedence over `version.ref`.
            val version = value.entries.find { it.keyText == "version" }?.value
            if (version != null) {
                return CatalogVersionElement.VersionValue(version)
            }

            val versionRef = value.entries.find { it.keyText == "version.ref" }
            return if (versionRef != null) {
                // Resolves the reference to its key segment, normally in the versions table; an
                // unresolved reference yields null.
                val refDef = (versionRef.value as? TomlLiteral)?.references
                    ?.firstNotNullOfOrNull { it.resolve() as? TomlKeySegment } ?: return null

                // Strict lookup, so the segment's own key-value, not the segment, is returned.
                val refKv = PsiTreeUtil.getParentOfType(refDef, TomlKeyValue::class.java, true) ?: return null
                CatalogVersionElement.VersionRef(refKv)
            } else {
                // A table with neither key gets a `version` entry added later.
                CatalogVersionElement.TableWithoutVersion(value)
            }
        }

        else -> null
    }
}

fun updateCatalogVersion(
    versionElement: CatalogVersionElement,
    project: Project,
    updater: ModPsiUpdater,
    newCoordinates: String,
    newVersion: String,
) {
    val factory = TomlPsiFactory(project)
    when (versionElement) {
        is CatalogVersionElement.InlineDependency -> {
            // The whole literal is rebuilt, e.g. coordinates `g:a` and version `2.0` give
            // `"g:a:2.0"`.
            val newDepLiteral = factory.createLiteral("\"$newCoordinates:$newVersion\"")
            val writable = updater.getWritable(versionElement.dependencyLiteral)
            writable.replace(newDepLiteral)
        }

        is CatalogVersionElement.VersionValue -> {
            val newVersionValue = factory.createLiteral("\"$newVersion\"")
            val writable = updater.getWritable(versionElement.value)
            writable.replace(newVersionValue)
        }

        is CatalogVersionElement.TableWithoutVersion -> {
            val writable = updater.getWritable(versionElement.dependencyTable)
            val versionKv = factory.createKeyValue("version", "\"$newVersion\"")
            // An empty inline table gets nothing, since the comma and new entry are anchored after
            // the last entry.
            val lastEntry = writable.entries.lastOrNull() ?: return
            val comma = writable.addAfter(factory.createComma(), lastEntry)
            writable.addAfter(versionKv, comma)
        }

        is CatalogVersionElement.VersionRef -> {
            val replaceVersion = factory.createLiteral("\"$newVersion\"")
            // This edits the shared version definition, so every library referring to the same key
            // changes with it.
            updater.getWritable(versionElement.refKeyValue.value)?.replace(replaceVersion)
        }
    }
}

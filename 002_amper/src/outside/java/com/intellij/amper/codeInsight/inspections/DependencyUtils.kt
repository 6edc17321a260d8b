/*
 * Helpers for dependency entries written in YAML or Amper PSI. One finds the element to highlight
 * for a dependency. The other moves a dependency's coordinates into the Gradle version catalog's
 * libraries table and replaces the original entry with a $libs reference. Both choose a JSON-like
 * walker from the element's type, or from its parent's type when the element is a leaf token.
 * Elements of any other language give null or no change.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.codeInsight.catalog.findGradleCatalog
import com.intellij.amper.codeInsight.toml.headerText
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiParserFacade
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlPsiFactory
import org.toml.lang.psi.TomlTable

/**
 * Gives the element itself when it is a string value, otherwise the name element of its enclosing
 * property; gives null when no walker applies or there is no parent property.
 */
internal val PsiElement.dependencyHighlightElement: PsiElement?
    get() {
        val jsonLikePsiWalker: JsonLikePsiWalker = when {
            this is YAMLPsiElement || this is LeafPsiElement && this.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
            this is AmperElement || this is LeafPsiElement && this.parent is AmperElement -> AmperJsonLikePsiWalker
            else -> null
        } ?: return null
        val valueAdapter = jsonLikePsiWalker.createValueAdapter(this)
        val value = valueAdapter?.let {
            if (valueAdapter.isStringLiteral) {
                StringUtil.unquoteString(valueAdapter.delegate.text)
            } else {
                null
            }
        }
        if (value != null) {
            return this
        }

        // Non-string values, such as a key whose value is a nested map, fall back to the property
        // name.
        val property = jsonLikePsiWalker.getParentPropertyAdapter(this) ?: return null
        val wrapper = PropertyWrapper(property)
        return wrapper.nameElement
    }

/**
 * Does nothing when no catalog is found or it is not a TOML file. A missing libraries table is
 * created before the walker check, so an unsupported element can still leave an empty table
 * behind.
 */
fun addDependencyToCatalog(element: PsiElement, updater: ModPsiUpdater?, aliasName: String) {
    val catalogVf = findGradleCatalog(element) ?: return
    val catalog = element.manager.findFile(catalogVf) as? TomlFile ?: return
    val project = element.project
    val factory = TomlPsiFactory(project)
    val parserFacade = PsiParserFacade.getInstance(element.project)
    // The header must read exactly "libraries". If it is missing, the table is appended at the end
    // after a blank line. With an updater, its writable copy is edited instead of the live file.
    val libTable = PsiTreeUtil.getChildrenOfTypeAsList(catalog, TomlTable::class.java)
        .find { it.headerText == "libraries" }
        ?: run {
            val newTable = factory.createTable("libraries")
            val copy = updater?.getWritable(catalog) ?: catalog
            copy.add(factory.createWhitespace("\n\n"))
            copy.add(newTable) as TomlTable
        }
    val jsonLikePsiWalker: JsonLikePsiWalker = when {
        element is YAMLPsiElement || element is LeafPsiElement && element.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
        element is AmperElement || element is LeafPsiElement && element.parent is AmperElement -> AmperJsonLikePsiWalker
        else -> null
    } ?: return
    // Uses the unquoted string literal if there is one, otherwise the enclosing property's name.
    val value = jsonLikePsiWalker.createValueAdapter(element)?.let {
        if (it.isStringLiteral) {
            StringUtil.unquoteString(it.delegate.text)
        } else {
            null
        } ?: jsonLikePsiWalker.getParentPropertyAdapter(element)?.name
    } ?: jsonLikePsiWalker.getParentPropertyAdapter(element)?.name ?: return
    // Dots become dashes in the catalog key, while the reference keeps them. For example, alias
    // "kotlin.test" writes kotlin-test = "value" and is referenced as $libs.kotlin.test.
    val catalogElement = factory.createKeyValue(aliasName.replace(".", "-"), "\"$value\"")
    val copy = updater?.getWritable(libTable) ?: libTable
    // The newline keeps each new entry on its own line after the previous one.
    val newline = parserFacade.createWhiteSpaceFromText("\n")
    copy.add(newline)
    val dependencyDeclaration = copy.add(catalogElement) as TomlKeyValue
    // The original element, not an updater copy, is rewritten to point at the new catalog alias.
    element.replaceWithDependency("\$libs.$aliasName")
}

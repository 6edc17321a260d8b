/*
 * Resolves dependency references written in YAML or Amper files against the [libraries] table of a
 * TOML version catalog. Small extensions turn TOML keys and headers into dotted text and read
 * quoted literal values. getInlineNotation reduces a catalog entry to "module:version" and
 * resolves version.ref through the [versions] table. findCatalogEntry matches a dependency's
 * "module:version" text against those notations. findCatalogElement maps a catalog reference to a
 * library key and returns the matching key-value.
 */
package com.intellij.amper.codeInsight.toml

import com.intellij.amper.codeInsight.catalog.AmperCatalogEntry
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlInlineTable
import org.toml.lang.psi.TomlKey
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlKeyValueOwner
import org.toml.lang.psi.TomlLiteral
import org.toml.lang.psi.TomlTable

val TomlTable.headerText: String?
    get() = header.key?.keyText

val TomlKeyValue.keyText: String
    get() = key.keyText

val TomlKey.keyText: String
    get() = segments.joinToString(".") { it.text }

fun TomlKeyValueOwner.getStringValueOrNull(key: String): String? {
    val keyValue = entries.firstOrNull { it.keyText == key } ?: return null
    val value = keyValue.value ?: return null
    // Only literal values count; a table or array value gives null, and only surrounding double
    // quotes are stripped.
    return (value as? TomlLiteral)?.text?.removeSurrounding("\"")
}

fun getInlineNotation(catalogEntry: TomlKeyValue): String? {
    val value = catalogEntry.value
    return when (value) {
        is TomlLiteral -> value.text.removeSurrounding("\"")
        is TomlInlineTable -> {
            val explicitModule = value.getStringValueOrNull("module")
            val group = value.getStringValueOrNull("group")
            val name = value.getStringValueOrNull("name")
            // Example: group = "a" and name = "b" with no module give "a:b"; if either is missing,
            // the module is null.
            val module = explicitModule ?: if (group == null || name == null) null else "$group:$name"
            val explicitVersion = value.getStringValueOrNull("version")
            val versionRef = value.getStringValueOrNull("version.ref")
            val version = explicitVersion
                ?: if (versionRef != null) {
                    // Searches only the top-level tables of the entry's file. The cast throws if
                    // that file is not a TomlFile, and a missing [versions] table makes the whole
                    // function return null.
                    val versionTable = PsiTreeUtil.getChildrenOfTypeAsList(catalogEntry.containingFile as TomlFile, TomlTable::class.java)
                        .firstOrNull { it.headerText == "versions" }
                        ?: return null
                    versionTable.getStringValueOrNull(versionRef)
                } else {
                    null
                }
            // Example: version.ref = "v" with [versions] v = "1.0" yields "a:b:1.0".
            if (module != null && version != null) "$module:$version" else null
        }
        else -> null
    }
}

fun findCatalogEntry(catalogFile: PsiFile, dependency: PsiElement, transformCatalogKey: (String) -> String): AmperCatalogEntry? {
    // A leaf token is accepted when its parent belongs to the YAML or Amper tree; any other
    // element makes the function return null.
    val jsonLikeWalker = when {
        dependency is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
        dependency is LeafPsiElement && dependency.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
        dependency is AmperElement -> AmperJsonLikePsiWalker
        dependency is LeafPsiElement && dependency.parent is AmperElement -> AmperJsonLikePsiWalker
        else -> null
    }
    val libraryText = jsonLikeWalker
        ?.run {
            // A string value is used unquoted; otherwise the name of the enclosing property serves
            // as the dependency text.
            createValueAdapter(dependency)?.takeIf { it.isStringLiteral }?.let {
                StringUtil.unquoteString(it.delegate.text)
            } ?: getParentPropertyAdapter(dependency)?.name
        }
        ?: return null
    // Example: "a:b:1.0" splits into module "a:b" and version "1.0"; with no colon, both parts
    // equal the whole text.
    val moduleName = libraryText.substringBeforeLast(':')
    val version = libraryText.substringAfterLast(":")
    val libraries = PsiTreeUtil
        .getChildrenOfTypeAsList(catalogFile, TomlTable::class.java)
        .find { it.headerText == "libraries" }
        ?: return null
    var candidate: AmperCatalogEntry? = null
    for (entry in libraries.entries) {
        val inlineNotation = getInlineNotation(entry) ?: continue
        val catalogModuleName = inlineNotation.substringBeforeLast(':')
        val catalogVersion = inlineNotation.substringAfterLast(":")
        if (catalogModuleName != moduleName) continue

        // The first entry with a matching module is taken; later ones replace it only if the version matches too.
        if (candidate == null || version == catalogVersion) {
            candidate = AmperCatalogEntry(
                catalogAlias = transformCatalogKey(entry.keyText),
                version = inlineNotation.substringAfterLast(':')
            )
        }
    }

    return candidate
}

fun findCatalogElement(catalogFile: PsiFile, dependency: PsiElement, catalogName: String = ""): TomlKeyValue? {
    val jsonLikeWalker = when {
        dependency is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
        dependency is LeafPsiElement && dependency.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
        dependency is AmperElement -> AmperJsonLikePsiWalker
        dependency is LeafPsiElement && dependency.parent is AmperElement -> AmperJsonLikePsiWalker
        else -> null
    }
    val libraryText = jsonLikeWalker
        ?.run {
            createValueAdapter(dependency)?.takeIf { it.isStringLiteral }?.let {
                StringUtil.unquoteString(it.delegate.text)
            } ?: getParentPropertyAdapter(dependency)?.name
        }
        ?: return null
    // Example: with the default empty catalogName, "$kotlin.stdlib" becomes "kotlin-stdlib", which
    // is then compared verbatim with each library key.
    val dependencyName = libraryText.removePrefix("\$$catalogName").replace('.', '-')
    val libraries = PsiTreeUtil
        .getChildrenOfTypeAsList(catalogFile, TomlTable::class.java)
        .find { it.headerText == "libraries" }
        ?: return null
    return libraries.entries.find { it.keyText == dependencyName }
}

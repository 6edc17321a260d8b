// Stand-in for the build tool's frontend library: version catalogs, the project's libs.versions.toml
// read through the TOML PSI and the entries the tool itself defines.
package org.jetbrains.amper.frontend

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.amper.frontend.api.BuiltinCatalogTrace
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.TraceableString
import org.jetbrains.amper.frontend.schema.ComposeSettings
import org.toml.lang.psi.TomlFile
import org.toml.lang.psi.TomlInlineTable
import org.toml.lang.psi.TomlKey
import org.toml.lang.psi.TomlKeyValueOwner
import org.toml.lang.psi.TomlLiteral
import org.toml.lang.psi.TomlTable
import org.toml.lang.psi.unquoteToml

/** Entries by the key written after `$` (`libs.okio`, `compose.foundation`): `group:name[:version]`, traced to where they are defined. */
interface VersionCatalog {
    val entries: Map<String, TraceableString>
    /** Whether the catalog is a file of the project, which entries can be added to. */
    val isPhysical: Boolean

    fun findInCatalog(key: String): TraceableString? = entries[key]
}

private class Catalog(override val entries: Map<String, TraceableString>, override val isPhysical: Boolean) : VersionCatalog

/** The entries of both; those of [this] win. */
operator fun VersionCatalog.plus(other: VersionCatalog?): VersionCatalog =
    if (other == null) this else Catalog(other.entries + entries, isPhysical || other.isPhysical)

/** `libs.versions.toml`, else `gradle/libs.versions.toml`, in the project root [root] (as the plug-in looks for it). */
fun findVersionCatalogFile(root: VirtualFile): VirtualFile? =
    root.findChild("libs.versions.toml") ?: root.findFileByRelativePath("gradle/libs.versions.toml")

/** `a-b_c` (or `a.b.c`) as written after `$libs.`: `a.b.c`. */
internal fun String.normalizedAlias() = replace('-', '.').replace('_', '.')

private val TomlKey.keyText get() = segments.joinToString(".") { it.name.orEmpty() }
private fun TomlKeyValueOwner.value(key: String) = entries.firstOrNull { it.key.keyText == key }?.value
private fun TomlKeyValueOwner.string(key: String) = (value(key) as? TomlLiteral)?.text?.let(::unquoteToml)

/**
 * The `[libraries]` of the project catalog in [root] as `libs.<alias>`, each traced to its key-value;
 * a library is a `group:name:version` string or a table of `module` (or `group` and `name`) and
 * `version` or `version.ref` (looked up in `[versions]`). Null without a catalog file.
 */
fun readVersionCatalog(project: Project, root: VirtualFile): VersionCatalog? {
    val file = findVersionCatalogFile(root)?.let { PsiManager.getInstance(project).findFile(it) } as? TomlFile ?: return null
    val tables = file.children.filterIsInstance<TomlTable>()
    fun table(name: String) = tables.firstOrNull { it.header.key?.keyText == name }
    val versions = table("versions")
    val entries = table("libraries")?.entries.orEmpty().associate { kv ->
        val coordinates = when (val value = kv.value) {
            is TomlInlineTable -> {
                val module = value.string("module") ?: listOfNotNull(value.string("group"), value.string("name")).joinToString(":")
                val ref = value.string("version.ref") ?: (value.value("version") as? TomlInlineTable)?.string("ref")
                listOfNotNull(module, value.string("version") ?: ref?.let { versions?.string(it) }).joinToString(":")
            }
            is TomlLiteral -> unquoteToml(value.text)
            else -> ""
        }
        "libs." + kv.key.keyText.normalizedAlias() to TraceableString(coordinates, PsiTrace(kv))
    }
    return Catalog(entries, isPhysical = true)
}

private const val DEFAULT_COMPOSE_VERSION = "1.9.0"

/** The entries the tool defines: the Compose libraries, when Compose is enabled, at its version. */
fun builtInCatalog(compose: ComposeSettings): VersionCatalog {
    val version = compose.version ?: DEFAULT_COMPOSE_VERSION
    val os = System.getProperty("os.name").lowercase().let { if ("win" in it) "windows" else if ("mac" in it) "macos" else "linux" }
    val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "x64"
    val entries = if (!compose.enabled) emptyMap() else mapOf(
        "compose.foundation" to "org.jetbrains.compose.foundation:foundation",
        "compose.material3" to "org.jetbrains.compose.material3:material3",
        "compose.desktop.currentOs" to "org.jetbrains.compose.desktop:desktop-jvm-$os-$arch",
    ).mapValues { TraceableString("${it.value}:$version", BuiltinCatalogTrace) }
    return Catalog(entries, isPhysical = false)
}

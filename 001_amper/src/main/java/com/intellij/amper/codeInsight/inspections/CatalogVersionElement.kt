package com.intellij.amper.codeInsight.inspections

import org.toml.lang.psi.TomlInlineTable
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlLiteral
import org.toml.lang.psi.TomlValue

/** Where the version of a catalog library is written. */
sealed class CatalogVersionElement {
    /** `alias = "group:name:version"`. */
    class InlineDependency(val dependencyLiteral: TomlLiteral) : CatalogVersionElement()
    /** The `version = "..."` value of a library table. */
    class VersionValue(val value: TomlValue) : CatalogVersionElement()
    /** A library table with no version. */
    class TableWithoutVersion(val dependencyTable: TomlInlineTable) : CatalogVersionElement()
    /** The `[versions]` entry a `version.ref` names. */
    class VersionRef(val refKeyValue: TomlKeyValue) : CatalogVersionElement()
}

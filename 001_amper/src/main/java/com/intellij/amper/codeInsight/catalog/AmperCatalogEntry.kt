package com.intellij.amper.codeInsight.catalog

import org.jetbrains.amper.frontend.api.Trace

/** A catalog entry found for a dependency: its key (`libs.okio`), its version, and where it is defined. */
data class AmperCatalogEntry(val catalogAlias: String, val version: String?, val trace: Trace? = null)

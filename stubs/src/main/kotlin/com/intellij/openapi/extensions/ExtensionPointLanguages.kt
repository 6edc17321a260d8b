// Stand-in for the IDE host's language-keyed extensions: those registered with a `language` attribute.
package com.intellij.openapi.extensions

import com.intellij.lang.Language

/** The extensions registered for [language] (or a language it is a kind of) or for any language, in their order. */
fun <T : Any> ExtensionPointName<T>.forLanguage(language: Language): List<T> = descriptors.zip(extensionList)
    .filter { (d, _) -> d.attributes["language"].let { it == null || it == "any" || Language.findLanguageByID(it)?.let(language::isKindOf) == true } }
    .map { it.second }

// Stand-in for the IDE host's per-language extension points (`lang.commenter`, `lang.foldingBuilder`,
// `lang.formatter`, `focusModeProvider`, ...): the extension registered with a language's id.
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName

open class LanguageExtension<T : Any>(name: String) {
    private val point = ExtensionPointName<T>(name)

    fun forLanguage(language: Language): T? =
        point.descriptors.indexOfFirst { it.attributes["language"] == language.id }.takeIf { it >= 0 }?.let { point.extensionList[it] }
}

// Stand-in for the IDE host's per-language extension points (`lang.commenter`, `lang.foldingBuilder`,
// `lang.formatter`, `focusModeProvider`, ...): the extension registered with a language's id.
package com.intellij.lang

import com.intellij.openapi.extensions.PluginDescriptors
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

open class LanguageExtension<T : Any>(private val name: String) {
    private val cache = ConcurrentHashMap<Language, Optional<T>>()

    /** Created on the first request for [language] and kept. */
    @Suppress("UNCHECKED_CAST")
    fun forLanguage(language: Language): T? = cache.computeIfAbsent(language) { lang ->
        Optional.ofNullable(PluginDescriptors.byName(name).firstOrNull { it.attributes["language"] == lang.id }?.implementationClass
            ?.let { PluginDescriptors.instantiate(it) as T })
    }.orElse(null)
}

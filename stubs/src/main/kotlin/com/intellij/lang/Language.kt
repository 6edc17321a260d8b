// Stand-in for the IDE host's languages: each language registers itself by id on creation.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

/**
 * Registers each language by id, silently replacing an earlier one with that id, where the real
 * Language throws.
 */
open class Language protected constructor(val id: String) {
    init {
        registered[id] = this
    }

    open val displayName: String get() = id
    open val baseLanguage: Language? get() = null

    fun isKindOf(another: Language): Boolean = this == another || baseLanguage?.isKindOf(another) == true

    override fun toString() = "Language: $id"

    companion object {
        private val registered = ConcurrentHashMap<String, Language>()

        @JvmField
        val ANY: Language = object : Language("") {}

        @JvmStatic
        fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
    }
}

// Stand-in for the IDE host's element types and token sets.
package com.intellij.psi.tree

import com.intellij.lang.Language
import com.intellij.psi.TokenType

/**
 * Unlike the platform's class, this one is kept in no registry and has no index.
 */
open class IElementType(val debugName: String, language: Language?) {
    val language: Language = language ?: Language.ANY

    override fun toString() = debugName
}

/** The element type of a whole file of [language]. */
open class IFileElementType(debugName: String, language: Language?) : IElementType(debugName, language) {
    constructor(language: Language?) : this("FILE", language)
}

class TokenSet private constructor(private val set: Set<IElementType>) {
    operator fun contains(type: IElementType?): Boolean = type in set

    override fun toString() = set.toString()

    companion object {
        @JvmField val EMPTY = TokenSet(emptySet())
        @JvmField val WHITE_SPACE = TokenSet(setOf(TokenType.WHITE_SPACE))

        @JvmStatic fun create(vararg types: IElementType) = TokenSet(types.toSet())
        @JvmStatic fun orSet(vararg sets: TokenSet) = TokenSet(sets.flatMapTo(LinkedHashSet()) { it.set })
    }
}

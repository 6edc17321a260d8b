// Stand-in for the IDE host's default colours of language elements.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

object DefaultLanguageHighlighterColors {
    @JvmField val STRING = createTextAttributesKey("DEFAULT_STRING")
    @JvmField val NUMBER = createTextAttributesKey("DEFAULT_NUMBER")
    @JvmField val COMMA = createTextAttributesKey("DEFAULT_COMMA")
}

// Stand-in for the IDE host's editor colours: named text attributes, falling back to another key.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
    override fun toString() = externalName

    companion object {
        @JvmStatic
        fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null) = TextAttributesKey(externalName, fallbackAttributeKey)
    }
}

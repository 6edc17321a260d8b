// Stand-in for the IDE host's editor colours: named text attributes.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String) {
    override fun toString() = externalName

    companion object {
        @JvmStatic fun createTextAttributesKey(externalName: String) = TextAttributesKey(externalName)
    }
}

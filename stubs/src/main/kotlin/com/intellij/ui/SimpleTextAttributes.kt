// Stand-in for the IDE host's text attributes: a font style.
package com.intellij.ui

class SimpleTextAttributes(val style: Int) {
    companion object {
        const val STYLE_PLAIN = 0
        const val STYLE_BOLD = 1
        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN)
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD)
    }
}

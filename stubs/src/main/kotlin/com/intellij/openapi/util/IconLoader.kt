// Stand-in for the IDE host's icon loading: nothing is drawn here, so every icon is a blank 16x16 one.
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon = BlankIcon(path)
}

private class BlankIcon(private val path: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = path
}

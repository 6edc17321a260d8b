// Stand-in for the IDE host's icon set (blank icons here).
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object AllIcons {
    object General {
        @JvmField val Warning: Icon = IconLoader.getIcon("general/warning", AllIcons::class.java)
    }
}

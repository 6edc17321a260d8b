// Stand-in for the IDE host's icon set (blank icons here).
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * Holds six icons in four groups, far fewer than the real AllIcons offers.
 */
object AllIcons {
    object General {
        @JvmField val Warning: Icon = IconLoader.getIcon("general/warning", AllIcons::class.java)
    }

    object Gutter {
        @JvmField val ImplementedMethod: Icon = IconLoader.getIcon("gutter/implementedMethod", AllIcons::class.java)
        @JvmField val ImplementingMethod: Icon = IconLoader.getIcon("gutter/implementingMethod", AllIcons::class.java)
    }

    object Json {
        @JvmField val Array: Icon = IconLoader.getIcon("json/array", AllIcons::class.java)
        @JvmField val Object: Icon = IconLoader.getIcon("json/object", AllIcons::class.java)
    }

    object Nodes {
        @JvmField val Library: Icon = IconLoader.getIcon("nodes/library", AllIcons::class.java)
    }
}

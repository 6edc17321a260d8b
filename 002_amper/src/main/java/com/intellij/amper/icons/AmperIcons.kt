/*
 * Holds the Amper file-type icon, loaded from the plugin's resources.
 */
package com.intellij.amper.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object AmperIcons {
    @JvmField
    val FileType: Icon = IconLoader.getIcon("/icons/amper.svg", AmperIcons::class.java)
}

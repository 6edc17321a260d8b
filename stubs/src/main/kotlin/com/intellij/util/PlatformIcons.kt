// Stand-in for the IDE host's common icons (blank here) and its application accessor.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object PlatformIcons {
    @JvmField val LIBRARY_ICON: Icon = IconLoader.getIcon("nodes/library", PlatformIcons::class.java)
}

val application: Application get() = ApplicationManager.getApplication()

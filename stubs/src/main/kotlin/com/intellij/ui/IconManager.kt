// Stand-in for the IDE host's platform icons (blank here).
package com.intellij.ui

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

enum class PlatformIcons { TestStateRun }

class IconManager private constructor() {
    fun getPlatformIcon(id: PlatformIcons): Icon = IconLoader.getIcon("platform/$id", IconManager::class.java)

    companion object {
        private val instance = IconManager()

        @JvmStatic fun getInstance() = instance
    }
}

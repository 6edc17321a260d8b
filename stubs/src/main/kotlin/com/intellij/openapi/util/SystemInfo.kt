// Stand-in for the IDE host's operating-system facts.
package com.intellij.openapi.util

object SystemInfo {
    private val osName = System.getProperty("os.name").lowercase()
    @JvmField val isWindows = osName.startsWith("windows")
    @JvmField val isMac = osName.startsWith("mac")
}

// Stand-in for the IDE host's product checks: the example is a plain IDE.
package com.intellij.util

object PlatformUtils {
    @JvmStatic fun isFleetBackend(): Boolean = false
}

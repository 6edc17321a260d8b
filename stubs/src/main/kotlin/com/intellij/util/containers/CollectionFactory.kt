// Stand-in for the IDE host's collection factory: a set of file paths compared as this file system compares names.
package com.intellij.util.containers

import com.intellij.openapi.util.SystemInfo
import java.util.TreeSet

object CollectionFactory {
    @JvmStatic
    fun createFilePathSet(): MutableSet<String> =
        if (SystemInfo.isWindows || SystemInfo.isMac) TreeSet(String.CASE_INSENSITIVE_ORDER) else HashSet()
}

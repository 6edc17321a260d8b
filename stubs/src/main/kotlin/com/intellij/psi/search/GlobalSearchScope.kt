// Stand-in for the IDE host's search scopes: a set of files to search in.
package com.intellij.psi.search

import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope {
    abstract fun contains(file: VirtualFile): Boolean

    companion object {
        @JvmStatic
        fun filesScope(files: Collection<VirtualFile>): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = file in files
        }

        @JvmStatic
        fun union(scopes: Collection<GlobalSearchScope>): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = scopes.any { it.contains(file) }
        }
    }
}

// Stand-in for the IDE host's search scopes: a set of files to search in.
package com.intellij.psi.search

import com.intellij.openapi.vfs.VirtualFile

abstract class SearchScope {
    abstract fun contains(file: VirtualFile): Boolean
}

abstract class GlobalSearchScope : SearchScope() {
    companion object {
        /** Every file; files of the project for searches that list files. */
        @JvmStatic
        fun everythingScope(project: com.intellij.openapi.project.Project): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = true
        }

        /** The files below the project's directory. */
        @JvmStatic
        fun projectScope(project: com.intellij.openapi.project.Project): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = project.basePath?.let { file.path.startsWith("$it/") } == true
        }

        @JvmStatic
        fun filesScope(files: Collection<VirtualFile>): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = file in files
        }

        /** The files of [module]: those it is the module of. */
        @JvmStatic
        fun moduleScope(module: com.intellij.openapi.module.Module): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = com.intellij.openapi.module.ModuleUtilCore.findModuleForFile(file, module.project) == module
        }

        @JvmStatic
        fun union(scopes: Collection<GlobalSearchScope>): GlobalSearchScope = object : GlobalSearchScope() {
            override fun contains(file: VirtualFile) = scopes.any { it.contains(file) }
        }
    }
}

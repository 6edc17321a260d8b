package com.intellij.amper.codeInsight

import com.intellij.amper.isAmperFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

/** The Amper files (module, template, project and plugin files) below the directory of [project]. */
class AmperFileGlobalSearchScope(private val project: Project) : GlobalSearchScope() {
    override fun contains(file: VirtualFile): Boolean = file.isAmperFile() && project.basePath?.let { file.path.startsWith("$it/") } == true
}

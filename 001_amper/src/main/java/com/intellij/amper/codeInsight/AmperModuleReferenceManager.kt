/*
 * Walks the project directory depth-first and hands each module file or template in the scope to a
 * callback, stopping the whole walk once the callback returns false. Ignored directories are
 * skipped without being entered. Files outside the scope, files of the other kind, and files with
 * no PSI all let the walk continue.
 */
package com.intellij.amper.codeInsight

import com.intellij.amper.codeInsight.reference.ignoredDirectoriesForModuleAutoCompletion
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope

/** Finds the module files and templates of the project. */
@Service(Service.Level.PROJECT)
class AmperModuleReferenceManager(private val project: Project) {
    enum class ModuleFilter { TEMPLATE, NON_TEMPLATE }

    /** Hands the module files (or templates) in [scope] below the project directory to [processor] while it returns true. */
    fun processModuleFiles(scope: GlobalSearchScope, filter: ModuleFilter, processor: (PsiFile) -> Boolean) {
        // `all` stops at the first false, so a false from the processor ends the walk at every
        // level of the recursion.
        fun visit(dir: VirtualFile): Boolean = dir.children.all { file ->
            if (file.isDirectory) file.name in ignoredDirectoriesForModuleAutoCompletion || visit(file)
            else !scope.contains(file) || !(if (filter == ModuleFilter.TEMPLATE) file.isAmperTemplateFile() else file.isAmperModuleFile()) ||
                PsiManager.getInstance(project).findFile(file)?.let(processor) != false
        }
        // If no project directory can be guessed, nothing is processed.
        project.guessProjectDir()?.let(::visit)
    }

    companion object {
        fun getInstance(project: Project): AmperModuleReferenceManager = project.service()
    }
}

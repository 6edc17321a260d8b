/*
 * Supplies file references for a module directory path, where completion offers module directories
 * rather than plain children. Module directories are searched recursively below the top-level
 * starting directories, skipping ignored directory names. Modules the containing file already
 * includes are dropped, and each remaining module is labeled by its path relative to the starting
 * directory's parent, sorted by that path.
 */
package com.intellij.amper.codeInsight.reference

import com.intellij.amper.isAmperModuleDirectory
import com.intellij.amper.isModuleIncludedInProject
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet

internal class AmperModuleDirReferenceSet(val moduleDirPathPsiElement: PsiElement) : FileReferenceSet(moduleDirPathPsiElement) {
    /**
     * Returning false for both forms means the path is never offered for conversion between
     * relative and absolute.
     */
    override fun couldBeConvertedTo(relative: Boolean): Boolean = false
    /**
     * Completion keeps directories only, so files never appear among the candidates.
     */
    override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> = Condition { it.isDirectory }

    override fun createFileReference(range: TextRange?, index: Int, text: String?): FileReference =
        object : FileReference(this@AmperModuleDirReferenceSet, range, index, text) {
            override fun getVariants(): Array<out Any?> {
                val variants = super.getVariants()  // includes all top-level subdirectories, we want to use different logic.
                // Only directories among the default variants become roots of the module search;
                // plain files are dropped here.
                val startingDirectories = variants.filterIsInstance<PsiDirectory>()
                // Without a containing file there is nothing to check inclusion against, so no
                // variants are offered.
                val containingFile = moduleDirPathPsiElement.containingFile ?: return arrayOf()
                // Example: a starting directory `libs` whose subdirectory `foo` holds a module
                // file yields the lookup string `libs/foo`, relative to the parent of `libs`. An
                // ignored root such as `build` is never searched.
                return startingDirectories
                    .filterNot { it.name in ignoredDirectoriesForModuleAutoCompletion }
                    .flatMap { startingDir ->
                        startingDir.descendantDirsWithModuleFiles
                            .filterNot { containingFile.isModuleIncludedInProject(it) }  // filter out modules added to module-file already
                            .map { startingDir.virtualFile.parent.relativeDirLookupElement(it) }
                    }
                    .sortedBy { it.lookupString }
                    .toTypedArray()
            }
        }
}

/** Directories never searched for modules to offer. */
val ignoredDirectoriesForModuleAutoCompletion: Set<String> = setOf("build", "out", "node_modules", ".git", ".idea", ".gradle", ".kotlin", ".amper")

/** This directory and those below it (ignored ones left out) that hold a module file. */
val PsiDirectory.descendantDirsWithModuleFiles: List<PsiDirectory>
    get() = listOfNotNull(takeIf { it.isAmperModuleDirectory() }) +
        subdirectories.filterNot { it.name in ignoredDirectoriesForModuleAutoCompletion }.flatMap { it.descendantDirsWithModuleFiles }

/** [dir] by its path relative to this directory, e.g. `libs/foo`. */
fun VirtualFile?.relativeDirLookupElement(dir: PsiDirectory): LookupElement =
    LookupElementBuilder.create(dir, VfsUtilCore.getRelativePath(dir.virtualFile, this!!)!!)

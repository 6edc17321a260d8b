// Stand-in for the IDE host's fixes of unresolved file references: where a missing file or directory would go.
package com.intellij.codeInsight.daemon.quickFix

import com.intellij.psi.PsiDirectory
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference

/** [newFileName] is to be made in [subPath] (directories to make) below one of [directories]. */
class NewFileLocation(val directories: List<PsiDirectory>, val subPath: List<String>, val newFileName: String)

object FileReferenceQuickFixProvider {
    /** Below the last directory the path up to [reference] names, with the segments after it that name nothing; null if one names a file. */
    @JvmStatic
    fun getNewFileLocation(reference: FileReference, newFileName: String, isDirectory: Boolean): NewFileLocation? {
        val before = reference.fileReferenceSet.allReferences.take(reference.index)
        val missing = before.indexOfFirst { it.resolve() == null }.takeIf { it >= 0 } ?: before.size
        val dir = (if (missing == 0) reference.fileReferenceSet.baseDirectory else before[missing - 1].resolve()) as? PsiDirectory ?: return null
        return NewFileLocation(listOf(dir), before.drop(missing).map { it.text.orEmpty() }, newFileName)
    }
}

/*
 * Supplies file references for a template path, completing directories and template files and
 * resolving to the Amper file type. At the first path segment, internal dependency variants
 * requested with template = true are placed ahead of the default variants. At deeper segments,
 * only the default variants are returned.
 */
package com.intellij.amper.codeInsight.reference

import com.intellij.amper.codeInsight.getInternalDependencyVariants
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.langImpl.AmperFileType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet

internal class AmperTemplateFileReferenceSet(val templatePathPsiElement: PsiElement) : FileReferenceSet(templatePathPsiElement) {
    override fun couldBeConvertedTo(relative: Boolean): Boolean = false
    override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> =
        Condition { it.isDirectory || it.isAmperTemplateFile() }

    override fun getSuitableFileTypes(): Array<FileType?> = arrayOf(AmperFileType)

    override fun createFileReference(range: TextRange?, index: Int, text: String?): FileReference =
        object : FileReference(this@AmperTemplateFileReferenceSet, range, index, text) {
            override fun getVariants(): Array<out Any?> {
                val variants = super.getVariants()
                val extras = if (index == 0) {  // only top-level directory
                    getInternalDependencyVariants(templatePathPsiElement, template = true)
                } else {
                    emptyList()
                }
                // With nothing to add, the default array is returned as is, without building a new
                // one.
                if (extras.isEmpty()) {
                    return variants
                }
                // The extras come first, so they appear ahead of the default file variants in the
                // returned order.
                return (extras + variants.asList()).toTypedArray()
            }
        }
}

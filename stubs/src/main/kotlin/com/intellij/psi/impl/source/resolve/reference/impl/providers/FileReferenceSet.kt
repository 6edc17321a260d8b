// Stand-in for the IDE host's file references: a path value split at `/` into one reference per
// segment, each resolved from the directory of the element's file.
package com.intellij.psi.impl.source.resolve.reference.impl.providers

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReferenceBase

open class FileReferenceSet(val element: PsiElement) {
    val allReferences: Array<FileReference>
        get() {
            var offset = if (StringUtil.isQuotedString(element.text)) 1 else 0
            return StringUtil.unquoteString(element.text).split('/').mapIndexed { index, segment ->
                FileReference(this, TextRange(offset, offset + segment.length), index, segment).also { offset += segment.length + 1 }
            }.toTypedArray()
        }
}

open class FileReference(val fileReferenceSet: FileReferenceSet, range: TextRange, val index: Int, val text: String) :
    PsiReferenceBase<PsiElement>(fileReferenceSet.element, range) {
    /** The directory or file the path names up to this segment. */
    override fun resolve(): PsiElement? =
        fileReferenceSet.allReferences.take(index + 1).fold(element.containingFile.originalFile.parent as PsiFileSystemItem?) { item, segment ->
            val dir = item as? PsiDirectory
            when (segment.text) {
                "", "." -> dir
                ".." -> dir?.parentDirectory
                else -> dir?.findSubdirectory(segment.text) ?: dir?.findFile(segment.text)
            }
        }
}

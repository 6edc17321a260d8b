// Stand-in for the IDE host's file references: a path value split at `/` into one reference per
// segment, each resolved from the directory of the element's file; completion offers the entries of the
// directory a segment is in, and an unresolved segment offers fixes (none by default).
package com.intellij.psi.impl.source.resolve.reference.impl.providers

import com.intellij.codeInspection.LocalQuickFixProvider
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.PsiTreeUtil

/** The path [pathString], written in [element] from [startInElement] on. */
open class FileReferenceSet(val pathString: String, val element: PsiElement, val startInElement: Int) {
    /** The element's text, without quotes. */
    constructor(element: PsiElement) : this(StringUtil.unquoteString(element.text), element, if (StringUtil.isQuotedString(element.text)) 1 else 0)

    val allReferences: Array<FileReference> by lazy {
        var offset = startInElement
        pathString.split('/').mapIndexed { index, segment ->
            createFileReference(TextRange(offset, offset + segment.length), index, segment).also { offset += segment.length + 1 }
        }.toTypedArray()
    }

    open fun createFileReference(range: TextRange?, index: Int, text: String?): FileReference = FileReference(this, range, index, text)
    open fun couldBeConvertedTo(relative: Boolean): Boolean = true
    /** Which entries completion offers. */
    open fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> = Condition { true }
    open fun getSuitableFileTypes(): Array<FileType?> = emptyArray()

    /** The directory the path starts from: that of the element's file. */
    val baseDirectory: PsiDirectory? get() = element.containingFile?.originalFile?.parent
}

open class FileReference(val fileReferenceSet: FileReferenceSet, range: TextRange?, val index: Int, val text: String?) :
    PsiReferenceBase<PsiElement>(fileReferenceSet.element, range), LocalQuickFixProvider {
    val isLast: Boolean get() = index == fileReferenceSet.allReferences.lastIndex
    val fileNameToCreate: String get() = text.orEmpty()

    /** The directory this segment is in. */
    private val contextDirectory: PsiDirectory?
        get() = (if (index == 0) fileReferenceSet.baseDirectory else fileReferenceSet.allReferences[index - 1].resolve()) as? PsiDirectory

    open fun innerResolve(caseSensitive: Boolean, containingFile: PsiFile): Array<ResolveResult> {
        val dir = contextDirectory
        val target = when (text) {
            "", "." -> dir
            ".." -> dir?.parentDirectory
            else -> dir?.findSubdirectory(text!!) ?: dir?.findFile(text!!)
        }
        return listOfNotNull(target).map(::PsiElementResolveResult).toTypedArray()
    }

    fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> = innerResolve(true, element.containingFile)

    /** The directory or file the path names up to this segment, when just one. */
    override fun resolve(): PsiElement? = multiResolve(false).singleOrNull()?.element

    override fun getVariants(): Array<out Any?> {
        val filter = fileReferenceSet.getReferenceCompletionFilter()
        return contextDirectory?.let { it.subdirectories.asList() + it.files }.orEmpty().filter { filter.value(it) }.toTypedArray()
    }

    /** Writes [newName] for the path up to and with this segment. */
    open fun rename(newName: String): PsiElement {
        val file = element.containingFile
        val start = element.textRange.startOffset + fileReferenceSet.startInElement
        val document = PsiDocumentManager.getInstance(file.project).getDocument(file)!!
        document.replaceString(start, element.textRange.startOffset + rangeInElement.endOffset, newName)
        PsiDocumentManager.getInstance(file.project).commitDocument(document)
        return PsiTreeUtil.getParentOfType(file.findElementAt(start), element.javaClass, false) ?: element
    }
}

object FileReferenceHelperRegistrar {
    @JvmStatic fun areElementsEquivalent(item1: PsiFileSystemItem, item2: PsiFileSystemItem): Boolean = item1.manager.areElementsEquivalent(item1, item2)
}

// Stand-in for the IDE host's base of PSI elements that have no syntax tree of their own.
package com.intellij.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.IncorrectOperationException

abstract class PsiElementBase : UserDataHolderBase(), PsiElement {
    override fun getLanguage(): Language = Language.ANY
    override fun getManager(): PsiManager = PsiManager.getInstance(project)
    override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY
    override fun getParent(): PsiElement? = null
    override fun getFirstChild(): PsiElement? = children.firstOrNull()
    override fun getLastChild(): PsiElement? = children.lastOrNull()
    override fun getNextSibling(): PsiElement? = sibling(1)
    override fun getPrevSibling(): PsiElement? = sibling(-1)
    private fun sibling(step: Int): PsiElement? = parent?.children?.let { it.getOrNull(it.indexOf(this) + step) }
    /**
     * Null here when there is no parent; IntelliJ's PsiElementBase throws
     * PsiInvalidElementAccessException then.
     */
    override fun getContainingFile(): PsiFile? = parent?.containingFile
    override fun getTextRange(): TextRange? = null
    override fun getStartOffsetInParent(): Int = -1
    override fun getTextLength(): Int = text?.length ?: 0
    override fun findElementAt(offset: Int): PsiElement? = null
    override fun getTextOffset(): Int = textRange?.startOffset ?: 0
    override fun getText(): String? = null
    override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
    /**
     * Throws here; IntelliJ's PsiElementBase copies by cloning the element.
     */
    override fun copy(): PsiElement = unsupported()
    override fun add(element: PsiElement): PsiElement = unsupported()
    override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement = unsupported()
    override fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement = unsupported()
    override fun addRangeAfter(first: PsiElement, last: PsiElement, anchor: PsiElement?): PsiElement = unsupported()
    override fun delete(): Unit = unsupported()
    override fun replace(newElement: PsiElement): PsiElement = unsupported()
    override fun isValid(): Boolean = true
    override fun isWritable(): Boolean = true
    override fun isPhysical(): Boolean = true
    override fun getNode(): ASTNode? = null

    private fun unsupported(): Nothing = throw IncorrectOperationException("${javaClass.simpleName} does not support this")
}

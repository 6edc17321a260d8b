// Stand-in for the IDE host's syntax tree: composite nodes with children, leaves holding the text
// (a leaf is its own PSI element), edits that keep offsets right and tell the owning file.
package com.intellij.psi.impl.source.tree

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.extapi.psi.DummyHolder
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTFactory
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.util.IncorrectOperationException

abstract class TreeElement(private val type: IElementType) : UserDataHolderBase(), ASTNode {
    internal var parentNode: CompositeElement? = null

    override fun getElementType(): IElementType = type
    override fun getTreeParent(): CompositeElement? = parentNode
    override fun getTreeNext(): TreeElement? = parentNode?.let { it.kids.getOrNull(it.indexOf(this) + 1) }
    override fun getTreePrev(): TreeElement? = parentNode?.let { it.kids.getOrNull(it.indexOf(this) - 1) }
    override fun getStartOffset(): Int = parentNode?.let { it.getStartOffset() + it.offsetOf(this) } ?: 0
    override fun getTextRange(): TextRange = getStartOffset().let { TextRange(it, it + getTextLength()) }
    override fun <T : PsiElement> getPsi(clazz: Class<T>): T = clazz.cast(getPsi())
    abstract override fun copyElement(): TreeElement

    internal fun containingPsiFile(): PsiFile? = (generateSequence(this) { it.parentNode }.last() as? FileElement)?.file
    internal fun project(): Project = containingPsiFile()?.project ?: throw IncorrectOperationException("$this is not in a file")
    internal fun language(): Language = type.language.takeIf { it != Language.ANY } ?: parentNode?.language() ?: Language.ANY
    internal fun copyPsi(): PsiElement = DummyHolder.hold(project(), language(), copyElement())
    internal fun deleteNode() = (parentNode ?: throw IncorrectOperationException("Cannot delete a root")).removeChild(this)
    internal fun replaceWith(element: PsiElement): PsiElement {
        val parent = parentNode ?: throw IncorrectOperationException("Cannot replace a root")
        val copy = (element.node as TreeElement).copyElement()
        parent.replaceChild(this, copy)
        return copy.getPsi()
    }

    override fun toString() = "${javaClass.simpleName}($type)"
}

open class CompositeElement(type: IElementType) : TreeElement(type) {
    internal val kids = ArrayList<TreeElement>()
    private var cachedText: String? = null
    private var psi: PsiElement? = null

    internal fun indexOf(kid: ASTNode) = kids.indexOfFirst { it === kid }
    internal fun offsetOf(kid: TreeElement): Int {
        var offset = 0
        for (child in kids) if (child === kid) return offset else offset += child.getTextLength()
        error("$kid is not a child of $this")
    }

    override fun getText(): String = cachedText ?: buildString { appendLeaves(this@CompositeElement) }.also { cachedText = it }
    private fun StringBuilder.appendLeaves(node: TreeElement) {
        if (node is CompositeElement) node.kids.forEach { appendLeaves(it) } else append(node.getText())
    }
    override fun getTextLength(): Int = getText().length
    override fun getFirstChildNode(): TreeElement? = kids.firstOrNull()
    override fun getLastChildNode(): TreeElement? = kids.lastOrNull()
    override fun getChildren(filter: TokenSet?): Array<ASTNode> = kids.filter { filter == null || it.elementType in filter }.toTypedArray()
    override fun findChildByType(type: IElementType): ASTNode? = kids.firstOrNull { it.elementType == type }
    override fun findLeafElementAt(offset: Int): ASTNode? {
        var start = 0
        for (child in kids) {
            val length = child.getTextLength()
            if (offset < start + length) return child.findLeafElementAt(offset - start)
            start += length
        }
        return null
    }

    override fun getPsi(): PsiElement = psi ?: createPsi().also { psi = it }
    protected open fun createPsi(): PsiElement =
        LanguageParserDefinitions.INSTANCE.forLanguage(elementType.language)?.createElement(this) ?: ASTWrapperPsiElement(this)

    override fun addChild(child: ASTNode) = addChild(child, null)
    override fun addChild(child: ASTNode, anchorBefore: ASTNode?) {
        (child as TreeElement).parentNode?.removeChild(child)
        kids.add(anchorBefore?.let { indexOf(it) } ?: kids.size, child)
        child.parentNode = this
        subtreeChanged()
    }
    override fun addLeaf(leafType: IElementType, leafText: CharSequence, anchorBefore: ASTNode?) = addChild(ASTFactory.leaf(leafType, leafText), anchorBefore)
    override fun removeChild(child: ASTNode) {
        kids.removeAt(indexOf(child))
        (child as TreeElement).parentNode = null
        subtreeChanged()
    }
    override fun replaceChild(oldChild: ASTNode, newChild: ASTNode) {
        (newChild as TreeElement).parentNode?.removeChild(newChild)
        kids[indexOf(oldChild)] = newChild
        (oldChild as TreeElement).parentNode = null
        newChild.parentNode = this
        subtreeChanged()
    }
    override fun copyElement(): CompositeElement = copyNode().also { copy -> kids.forEach { copy.rawAddChild(it.copyElement()) } }
    protected open fun copyNode(): CompositeElement = ASTFactory.composite(elementType)

    /** Adds a child while the tree is being built, without change notification. */
    internal fun rawAddChild(child: TreeElement) {
        kids += child
        child.parentNode = this
    }

    /** Replaces all children by [children], as after a re-parse. */
    internal fun rawReplaceChildren(children: List<TreeElement>) {
        kids.forEach { it.parentNode = null }
        kids.clear()
        children.forEach(::rawAddChild)
        generateSequence(this) { it.parentNode }.forEach { it.cachedText = null }
    }

    internal fun subtreeChanged() {
        var node: CompositeElement? = this
        while (node != null) {
            node.cachedText = null
            if (node.parentNode == null) (node as? FileElement)?.let { (it.file as? PsiFileBase)?.treeChanged() }
            node = node.parentNode
        }
    }
}

/** The root node of a file; its PSI is the file. */
class FileElement(type: IElementType) : CompositeElement(type) {
    internal var file: PsiFile? = null

    override fun createPsi(): PsiElement = file ?: throw IncorrectOperationException("No file for $this")
}

class ErrorElement(val errorDescription: String) : CompositeElement(TokenType.ERROR_ELEMENT) {
    override fun createPsi(): PsiElement = PsiErrorElementImpl(this)
    override fun copyNode() = ErrorElement(errorDescription)
}

class PsiErrorElementImpl(node: ASTNode) : ASTWrapperPsiElement(node), PsiErrorElement {
    override fun getErrorDescription(): String = (node as ErrorElement).errorDescription
}

open class LeafPsiElement(type: IElementType, text: CharSequence) : TreeElement(type), PsiElement {
    private val leafText = text.toString()

    override fun getText(): String = leafText
    override fun getTextLength(): Int = leafText.length
    override fun getFirstChildNode(): ASTNode? = null
    override fun getLastChildNode(): ASTNode? = null
    override fun getChildren(filter: TokenSet?): Array<ASTNode> = ASTNode.EMPTY_ARRAY
    override fun findChildByType(type: IElementType): ASTNode? = null
    override fun findLeafElementAt(offset: Int): ASTNode = this
    override fun addChild(child: ASTNode) = throw IncorrectOperationException("A leaf has no children")
    override fun addChild(child: ASTNode, anchorBefore: ASTNode?) = addChild(child)
    override fun addLeaf(leafType: IElementType, leafText: CharSequence, anchorBefore: ASTNode?) = addChild(this)
    override fun removeChild(child: ASTNode) = addChild(child)
    override fun replaceChild(oldChild: ASTNode, newChild: ASTNode) = addChild(newChild)
    override fun copyElement(): TreeElement = ASTFactory.leaf(elementType, leafText)
    override fun getPsi(): PsiElement = this

    override fun getProject(): Project = project()
    override fun getLanguage(): Language = language()
    override fun getManager(): PsiManager? = containingPsiFile()?.manager
    override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY
    override fun getParent(): PsiElement? = parentNode?.getPsi()
    override fun getFirstChild(): PsiElement? = null
    override fun getLastChild(): PsiElement? = null
    override fun getNextSibling(): PsiElement? = treeNext?.getPsi()
    override fun getPrevSibling(): PsiElement? = treePrev?.getPsi()
    override fun getContainingFile(): PsiFile? = containingPsiFile()
    override fun getStartOffsetInParent(): Int = parentNode?.offsetOf(this) ?: 0
    override fun findElementAt(offset: Int): PsiElement? = takeIf { offset in 0 until leafText.length }
    override fun getTextOffset(): Int = startOffset
    /**
     * Every leaf, whitespace and comment included, goes to visitElement in this stub; in the
     * IntelliJ Platform, PsiWhiteSpaceImpl calls visitWhiteSpace and PsiCommentImpl calls
     * visitComment instead.
     */
    override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
    override fun copy(): PsiElement = copyPsi()
    override fun add(element: PsiElement): PsiElement = throw IncorrectOperationException("A leaf has no children")
    override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement = add(element)
    override fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement = add(element)
    override fun addRangeAfter(first: PsiElement, last: PsiElement, anchor: PsiElement?): PsiElement = add(first)
    override fun delete() = deleteNode()
    override fun replace(newElement: PsiElement): PsiElement = replaceWith(newElement)
    override fun isValid(): Boolean = containingPsiFile()?.isValid == true
    /**
     * Always true in this stub, even for a leaf in a read-only file; in the IntelliJ Platform a
     * leaf is writable only when its containing file is.
     */
    override fun isWritable(): Boolean = true
    override fun isPhysical(): Boolean = containingPsiFile()?.isPhysical == true
    override fun getNode(): ASTNode = this
    override fun toString() = "${javaClass.simpleName}($elementType)"
}

open class PsiWhiteSpaceImpl internal constructor(type: IElementType, text: CharSequence) : LeafPsiElement(type, text), PsiWhiteSpace {
    constructor(text: CharSequence) : this(TokenType.WHITE_SPACE, text)
}

open class PsiCommentImpl(type: IElementType, text: CharSequence) : LeafPsiElement(type, text), PsiComment

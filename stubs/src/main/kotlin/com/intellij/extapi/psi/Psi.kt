// Stand-in for the IDE host's PSI base classes over the syntax tree: elements that wrap a node, and
// files whose tree is parsed from their text and kept in sync with their document.
package com.intellij.extapi.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.PsiBuilderImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.FileElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType

/** PSI over a tree node. [getChildren] lists composite children only; the sibling links include leaves. */
abstract class ASTDelegatePsiElement : PsiElementBase() {
    abstract override fun getNode(): ASTNode
    private val tree: TreeElement get() = node as TreeElement

    override fun getLanguage(): Language = tree.language()
    override fun getProject(): Project = tree.project()
    override fun getManager(): PsiManager = containingFile?.manager ?: PsiManager.getInstance(project)
    override fun getChildren(): Array<PsiElement> = node.getChildren(null).filterIsInstance<CompositeElement>().map { it.psi }.toTypedArray()
    override fun getParent(): PsiElement? = node.treeParent?.psi
    override fun getFirstChild(): PsiElement? = node.firstChildNode?.psi
    override fun getLastChild(): PsiElement? = node.lastChildNode?.psi
    override fun getNextSibling(): PsiElement? = node.treeNext?.psi
    override fun getPrevSibling(): PsiElement? = node.treePrev?.psi
    override fun getContainingFile(): PsiFile? = tree.containingPsiFile()
    override fun getTextRange(): TextRange = node.textRange
    override fun getStartOffsetInParent(): Int = node.startOffset - (node.treeParent?.startOffset ?: 0)
    override fun getTextLength(): Int = node.textLength
    override fun findElementAt(offset: Int): PsiElement? = node.findLeafElementAt(offset)?.psi
    override fun getTextOffset(): Int = node.startOffset
    override fun getText(): String = node.text

    override fun copy(): PsiElement = tree.copyPsi()
    override fun add(element: PsiElement): PsiElement = insert(element, element, null)
    override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement = insert(element, element, anchor?.node)
    override fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement = insert(element, element, after(anchor))
    override fun addRangeAfter(first: PsiElement, last: PsiElement, anchor: PsiElement?): PsiElement = insert(first, last, after(anchor))
    override fun delete() = tree.deleteNode()
    override fun replace(newElement: PsiElement): PsiElement = tree.replaceWith(newElement)
    override fun isValid(): Boolean = containingFile?.isValid == true
    override fun isPhysical(): Boolean = containingFile?.isPhysical == true

    /** After [anchor]; a null anchor means at the start. */
    private fun after(anchor: PsiElement?): ASTNode? = if (anchor == null) node.firstChildNode else anchor.node.treeNext

    /** Inserts copies of the siblings [first]..[last] before [anchorBefore] (at the end when null); returns the first copy. */
    private fun insert(first: PsiElement, last: PsiElement, anchorBefore: ASTNode?): PsiElement {
        val copies = range(first, last).map { (it.node as TreeElement).copyElement() }
        copies.forEach { node.addChild(it, anchorBefore) }
        return copies.first().psi
    }

    private fun range(first: PsiElement, last: PsiElement) = generateSequence(first) { if (it === last) null else it.nextSibling }.toList()

    override fun toString() = "${javaClass.simpleName}(${node.elementType})"
}

open class ASTWrapperPsiElement(private val myNode: ASTNode) : ASTDelegatePsiElement() {
    override fun getNode(): ASTNode = myNode
}

/**
 * A file of [language]: its tree is parsed on first use from the document or disk, re-parsed when
 * that text changed, and tree edits are written back to the document.
 */
abstract class PsiFileBase(private val provider: FileViewProvider, private val fileLanguage: Language) : ASTDelegatePsiElement(), PsiFile {
    private var tree: FileElement? = null
    internal var original: PsiFile? = null
    private var stamp = 0L
    private var syncedStamp = -1L

    init {
        provider.file = this
    }

    @Synchronized
    override fun getNode(): FileElement = tree ?: parse(provider.contents).also(::bind)

    internal fun bind(root: FileElement) {
        root.file = this
        tree = root
        syncedStamp = provider.cachedDocument()?.modificationStamp ?: -1
    }

    private fun parse(text: CharSequence): FileElement {
        val definition = LanguageParserDefinitions.INSTANCE.forLanguage(fileLanguage)
            ?: return FileElement(PLAIN_TEXT_FILE).also { it.rawAddChild(LeafPsiElement(PLAIN_TEXT, text)) }
        return definition.createParser(project).parse(definition.fileNodeType, PsiBuilderImpl(definition, definition.createLexer(project), text)) as FileElement
    }

    /** Re-parses when the document (or, without one, the file on disk) no longer matches the tree. */
    @Synchronized
    internal fun refresh() {
        val root = tree ?: return
        val document = provider.cachedDocument()
        if (document != null && document.modificationStamp == syncedStamp) return
        val source = document?.text ?: provider.virtualFile?.takeIf { it.isValid }?.let(VfsUtilCore::loadText) ?: return
        if (source != root.text) {
            root.rawReplaceChildren(parse(source).getChildren(null).map { it as TreeElement })
            stamp++
        }
        if (document != null) syncedStamp = document.modificationStamp
    }

    /** Called after a tree edit: writes the new text into the document, replacing only what changed. */
    @Synchronized
    internal fun treeChanged() {
        stamp++
        val document = provider.cachedDocument() ?: (if (provider.isPhysical) provider.document else null) ?: return
        val old = document.text
        val new = node.text
        val start = old.commonPrefixWith(new).length
        val tail = old.substring(start).commonSuffixWith(new.substring(start)).length
        if (old != new) document.replaceString(start, old.length - tail, new.substring(start, new.length - tail))
        syncedStamp = document.modificationStamp
        if (old != new) changed = changed?.let { (s, t) -> minOf(s, start) to minOf(t, tail) } ?: (start to tail)
    }

    /** The lines that tree edits changed since the last call (by start, and length of the unchanged tail), to be reformatted. */
    private var changed: Pair<Int, Int>? = null
    internal fun takeChangedRange(): com.intellij.openapi.util.TextRange? = changed?.let { (start, tail) ->
        com.intellij.openapi.util.TextRange(text.lastIndexOf('\n', start - 1) + 1, textLength - tail)
    }.also { changed = null }

    override fun getProject(): Project = provider.manager.project
    override fun getManager(): PsiManager = provider.manager
    override fun getLanguage(): Language = fileLanguage
    override fun getContainingFile(): PsiFile = this
    override fun getChildren(): Array<PsiElement> = node.getChildren(null).map { it.psi }.toTypedArray()
    override fun getTextRange(): TextRange = TextRange(0, textLength)
    override fun getStartOffsetInParent(): Int = 0
    override fun getName(): String = provider.name
    override fun isDirectory(): Boolean = false
    override fun getVirtualFile(): VirtualFile? = provider.virtualFile
    override fun getContainingDirectory(): PsiDirectory? = virtualFile?.parent?.let { manager.findDirectory(it) }
    override fun getParent(): PsiDirectory? = containingDirectory
    override fun getOriginalFile(): PsiFile = original ?: this
    override fun getViewProvider(): FileViewProvider = provider
    override fun getModificationStamp(): Long = stamp
    override fun isPhysical(): Boolean = provider.isPhysical
    override fun isValid(): Boolean = provider.virtualFile?.isValid ?: true
    override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)
    override fun copy(): PsiElement =
        PsiFileFactory.getInstance(project).createFileFromText(name, fileLanguage, text).also { (it as PsiFileBase).original = originalFile }

    override fun toString() = "${javaClass.simpleName}:$name"

    private companion object {
        val PLAIN_TEXT_FILE = IFileElementType("PLAIN_TEXT_FILE", Language.ANY)
        val PLAIN_TEXT = IElementType("PLAIN_TEXT", Language.ANY)
    }
}

/** A non-physical file holding a detached element (copies, elements made by factories). */
internal class DummyHolder(manager: PsiManager, language: Language) :
    PsiFileBase(FileViewProvider(manager, null, "dummy", language, ""), language) {
    init {
        bind(FileElement(IFileElementType("DUMMY_HOLDER", language)))
    }

    override fun getFileType(): FileType = PlainTextFileType

    companion object {
        fun hold(project: Project, language: Language, node: TreeElement): PsiElement {
            DummyHolder(PsiManager.getInstance(project), language).node.rawAddChild(node)
            return node.psi
        }
    }
}

/** A file of a type no parser is registered for: one plain text leaf. */
internal class PlainTextPsiFile(provider: FileViewProvider) : PsiFileBase(provider, Language.ANY) {
    override fun getFileType(): FileType = viewProvider.virtualFile?.fileType ?: PlainTextFileType
}

// Stand-in for the IDE host's PSI services: one PSI file per (project, file) kept in sync with its
// document, PSI directories, files created from text, and the PSI/document bridge.
package com.intellij.psi

import com.intellij.extapi.psi.DummyHolder
import com.intellij.extapi.psi.PlainTextPsiFile
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl
import java.util.concurrent.ConcurrentHashMap

open class PsiManager(val project: Project) {
    internal val files = ConcurrentHashMap<VirtualFile, PsiFile>()
    private val directories = ConcurrentHashMap<VirtualFile, PsiDirectory>()

    /** The PSI of [file], re-parsed first if its document or disk content changed. */
    fun findFile(file: VirtualFile): PsiFile? {
        if (file.isDirectory || !file.isValid) return null
        val psi = files.computeIfAbsent(file) { createFile(FileViewProvider(this, it, it.name, (it.fileType as? LanguageFileType)?.language ?: Language.ANY, null)) }
        (psi as? PsiFileBase)?.refresh()
        return psi
    }

    fun findDirectory(file: VirtualFile): PsiDirectory? =
        if (file.isDirectory && file.isValid) directories.computeIfAbsent(file) { PsiDirectoryImpl(this, it) } else null

    /**
     * Only equality counts here; IntelliJ also treats two elements as equivalent when either one's
     * isEquivalentTo accepts the other.
     */
    fun areElementsEquivalent(element1: PsiElement?, element2: PsiElement?): Boolean = element1 == element2

    internal fun createFile(provider: FileViewProvider): PsiFile =
        LanguageParserDefinitions.INSTANCE.forLanguage(provider.baseLanguage)?.createFile(provider) ?: PlainTextPsiFile(provider)

    companion object {
        @JvmStatic fun getInstance(project: Project): PsiManager = project.service()
    }
}

/** The text source of a PSI file: a file on disk (physical) or a text of its own. */
open class FileViewProvider internal constructor(
    val manager: PsiManager,
    val virtualFile: VirtualFile?,
    internal val name: String,
    val baseLanguage: Language,
    private val text: CharSequence?,
) {
    internal var file: PsiFile? = null
    private var ownDocument: Document? = null

    val isPhysical: Boolean get() = text == null
    /**
     * Throws when a physical file has no document; IntelliJ's getDocument returns null then.
     */
    val document: Document
        get() = if (isPhysical) FileDocumentManager.getInstance().getDocument(virtualFile!!)!!
        else ownDocument ?: Document(file!!.text).also { it.putUserData(PsiDocumentManager.FILE, file); ownDocument = it }
    val contents: CharSequence get() = cachedDocument()?.text ?: text ?: VfsUtilCore.loadText(virtualFile!!)

    internal fun cachedDocument(): Document? = if (isPhysical) FileDocumentManager.getInstance().getCachedDocument(virtualFile!!) else ownDocument
}

open class PsiDocumentManager(private val project: Project) {
    fun getDocument(file: PsiFile): Document? = file.viewProvider.document
    fun getPsiFile(document: Document): PsiFile? =
        document.getUserData(FILE) ?: FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

    /** Re-parses the file of [document] if the document changed since the tree was built. */
    fun commitDocument(document: Document) {
        (getPsiFile(document) as? PsiFileBase)?.refresh()
    }

    /** Tree edits are written to the document at once; what they changed is reformatted now. */
    fun doPostponedOperationsAndUnblockDocument(document: Document) {
        val file = getPsiFile(document) as? PsiFileBase ?: return
        file.takeChangedRange()?.let { com.intellij.psi.codeStyle.CodeStyleManager.getInstance(project).reformatText(file, it.startOffset, it.endOffset) }
        file.takeChangedRange()
    }

    /** At the end of a write command: what its tree edits changed in the project's files is reformatted. */
    internal fun doPostponedOperations() = PsiManager.getInstance(project).files.values.forEach { it.viewProvider.cachedDocument()?.let(::doPostponedOperationsAndUnblockDocument) }

    companion object {
        internal val FILE = Key<PsiFile>("psi.file")

        @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.service()
    }
}

/**
 * Files made here have a view provider without a virtual file; IntelliJ's view providers always
 * have one, a light virtual file for text like this.
 */
open class PsiFileFactory(private val project: Project) {
    fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
        PsiManager.getInstance(project).let { it.createFile(FileViewProvider(it, null, name, language, text)) }

    fun createFileFromText(name: String, fileType: FileType, text: CharSequence): PsiFile =
        createFileFromText(name, (fileType as? LanguageFileType)?.language ?: Language.ANY, text)

    companion object {
        @JvmStatic fun getInstance(project: Project): PsiFileFactory = project.service()
    }
}

open class PsiParserFacade(private val project: Project) {
    fun createWhiteSpaceFromText(text: String): PsiElement = DummyHolder.hold(project, Language.ANY, PsiWhiteSpaceImpl(text))

    companion object {
        @JvmStatic fun getInstance(project: Project): PsiParserFacade = project.service()
    }
}

internal class PsiDirectoryImpl(private val psiManager: PsiManager, private val file: VirtualFile) : PsiElementBase(), PsiDirectory {
    override fun getProject(): Project = psiManager.project
    override fun getManager(): PsiManager = psiManager
    override fun getName(): String = file.name
    override fun isDirectory(): Boolean = true
    override fun isValid(): Boolean = file.isValid
    override fun getVirtualFile(): VirtualFile = file
    override fun getParentDirectory(): PsiDirectory? = file.parent?.let(psiManager::findDirectory)
    override fun getParent(): PsiDirectory? = parentDirectory
    override fun getChildren(): Array<PsiElement> = file.children.mapNotNull { psiManager.findDirectory(it) ?: psiManager.findFile(it) }.toTypedArray()
    override fun getSubdirectories(): Array<PsiDirectory> = file.children.mapNotNull(psiManager::findDirectory).toTypedArray()
    override fun getFiles(): Array<PsiFile> = file.children.mapNotNull(psiManager::findFile).toTypedArray()
    override fun findSubdirectory(name: String): PsiDirectory? = file.findChild(name)?.let(psiManager::findDirectory)
    override fun findFile(name: String): PsiFile? = file.findChild(name)?.let(psiManager::findFile)
    override fun createSubdirectory(name: String): PsiDirectory = psiManager.findDirectory(file.createChildDirectory(this, name))!!
    override fun createFile(name: String): PsiFile = psiManager.findFile(file.createChildData(this, name))!!
    override fun getContainingFile(): PsiFile? = null
    override fun toString() = "PsiDirectory:${file.path}"
}

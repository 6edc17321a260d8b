// Stand-in for the IDE host's mod commands: an action computes its edit on copies of the files
// (ModPsiUpdater) as a command; the executor then applies it to the real files and creates files.
package com.intellij.modcommand

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Files
import kotlin.io.path.writeText

interface ModCommand {
    fun andThen(next: ModCommand): ModCommand = when {
        next === ModNothing -> this
        this === ModNothing -> next
        else -> ModCompositeCommand(listOf(this, next))
    }

    companion object {
        @JvmStatic fun nop(): ModCommand = ModNothing

        /**
         * Runs [action] on a writable copy of [element]; the changed text of each copy is reformatted (as the
         * host formats what PSI edits insert, here on the copy's text parsed anew) and the command writes it back.
         */
        @JvmStatic
        fun <E : PsiElement> psiUpdate(element: E, action: (E, ModPsiUpdater) -> Unit): ModCommand {
            val updater = CopyUpdater()
            action(updater.getWritable(element), updater)
            val created = updater.created.fold(nop()) { command, (file, psi) ->
                command.andThen(ModCreateFile(file, if (psi == null) ModCreateFile.Directory() else ModCreateFile.Text(psi.text)))
            }
            return updater.copies.entries.fold(created) { command, (original, copy) ->
                val old = original.text
                if (old == copy.text) return@fold command
                val start = old.commonPrefixWith(copy.text).length
                val end = copy.textLength - old.substring(start).commonSuffixWith(copy.text.substring(start)).length
                val new = PsiFileFactory.getInstance(copy.project).createFileFromText(copy.name, copy.language, copy.text)
                CodeStyleManager.getInstance(copy.project).reformatText(new, start, end)
                command.andThen(ModUpdateFileText(original.viewProvider.virtualFile!!, old, new.text))
            }
        }
    }
}

object ModNothing : ModCommand {
    @JvmField val NOTHING: ModCommand = this
}

class ModCompositeCommand(val commands: List<ModCommand>) : ModCommand
class ModUpdateFileText(val file: VirtualFile, val oldText: String, val newText: String) : ModCommand

/** Lets the user fill [fields] of [file] in its editor, then runs what [templateFinishFunction] gives for it. */
class ModStartTemplate(val file: VirtualFile, val fields: List<TemplateField>, val templateFinishFunction: (PsiFile) -> ModCommand) : ModCommand {
    sealed interface TemplateField {
        val range: TextRange
    }

    class EndField(override val range: TextRange) : TemplateField
}

class ModNavigate(val file: VirtualFile, val selectionStart: Int, val selectionEnd: Int, val caret: Int) : ModCommand

class ModCreateFile(val file: FutureVirtualFile, val content: Content) : ModCommand {
    sealed interface Content
    class Directory : Content
    class Text(val text: String) : Content
}

/** A file or directory a command will create under [parent] (itself maybe still to be created). */
class FutureVirtualFile(override val parent: VirtualFile, override val name: String, private val type: FileType?) : VirtualFile() {
    override val path: String get() = parent.path + "/" + name
    override val isDirectory: Boolean get() = type == null
    override val children: Array<VirtualFile> get() = emptyArray()
    override val isValid: Boolean get() = false
    override val isWritable: Boolean get() = true
    override val timeStamp: Long get() = 0
    override val length: Long get() = 0
    override fun contentsToByteArray() = ByteArray(0)
    override fun getInputStream() = ByteArray(0).inputStream()
    override fun getOutputStream(requestor: Any?) = throw UnsupportedOperationException("$path does not exist yet")
    override fun findChild(name: String): VirtualFile? = null
}

interface ModPsiUpdater {
    /** The copy of [element] to edit (the element itself when it is already a copy). */
    fun <E : PsiElement?> getWritable(element: E): E
}

private class CopyUpdater : ModPsiUpdater {
    val copies = LinkedHashMap<PsiFile, PsiFile>()
    /** Directories (null) and files to create, with their PSI as the action leaves it. */
    val created = mutableListOf<Pair<FutureVirtualFile, PsiFile?>>()

    @Suppress("UNCHECKED_CAST")
    override fun <E : PsiElement?> getWritable(element: E): E {
        if (element is PsiDirectory && element !is WritableDirectory) return WritableDirectory(this, element.virtualFile, element.project) as E
        val file = element?.containingFile ?: return element
        if (file in copies.values || created.any { it.second === file }) return element
        val copy = copies.getOrPut(file) { file.copy() as PsiFile }
        return if (element is PsiFile) copy as E else PsiTreeUtil.findSameElementInCopy(element, copy) as E
    }
}

/** A directory of the updater: what is created in it becomes part of the command. */
private class WritableDirectory(private val updater: CopyUpdater, private val dir: VirtualFile, private val project: Project) : PsiElementBase(), PsiDirectory {
    override fun getProject() = project
    override fun getName() = dir.name
    override fun isDirectory() = true
    override fun getVirtualFile() = dir
    override fun getParentDirectory(): PsiDirectory? = dir.parent?.let { WritableDirectory(updater, it, project) }
    override fun getParent(): PsiDirectory? = parentDirectory
    override fun getSubdirectories(): Array<PsiDirectory> = dir.children.mapNotNull { findSubdirectory(it.name) }.toTypedArray()
    override fun getFiles(): Array<PsiFile> = dir.children.mapNotNull { findFile(it.name) }.toTypedArray()
    override fun findSubdirectory(name: String): PsiDirectory? = dir.findChild(name)?.takeIf { it.isDirectory }?.let { WritableDirectory(updater, it, project) }
    override fun findFile(name: String): PsiFile? = dir.findChild(name)?.let { updater.getWritable(PsiManager.getInstance(project).findFile(it)) }

    override fun createSubdirectory(name: String): PsiDirectory =
        WritableDirectory(updater, FutureVirtualFile(dir, name, null).also { updater.created += it to null }, project)

    override fun createFile(name: String): PsiFile {
        val type = FileTypeManager.getInstance().getFileTypeByFileName(name)
        return PsiFileFactory.getInstance(project).createFileFromText(name, type, "").also { updater.created += FutureVirtualFile(dir, name, type) to it }
    }
}

class Presentation private constructor(val name: String, val priority: PriorityAction.Priority) {
    fun withPriority(priority: PriorityAction.Priority) = Presentation(name, priority)

    companion object {
        @JvmStatic fun of(name: String) = Presentation(name, PriorityAction.Priority.NORMAL)
    }
}

/** An action on one element, made writable for [invoke]: the one given, or the nearest element of a class at the caret. */
abstract class PsiUpdateModCommandAction<E : PsiElement> private constructor(internal val element: E?, private val elementClass: Class<E>?) : ModCommandAction {
    constructor(element: E) : this(element, null)
    constructor(elementClass: Class<E>) : this(null, elementClass)

    protected abstract fun invoke(context: ActionContext, element: E, updater: ModPsiUpdater)

    protected open fun getPresentation(context: ActionContext, element: E): Presentation? = Presentation.of(getFamilyName())

    /** Whether the action applies to [element], one of the elements of its class at the caret. */
    protected open fun isElementApplicable(element: E, context: ActionContext): Boolean = true

    /** The first applicable element at the caret: the one its token belongs to, or one above. */
    private fun element(context: ActionContext): E? = element?.takeIf { it.isValid } ?: elementClass?.let { cls ->
        generateSequence(context.element()?.let { if (it.firstChild == null) it.parent else it }) { it.parent }.takeWhile { it !is PsiFile }.filter(cls::isInstance).map(cls::cast)
            .firstOrNull { isElementApplicable(it, context) }
    }

    override fun getPresentation(context: ActionContext): Presentation? = element(context)?.let { getPresentation(context, it) }

    override fun perform(context: ActionContext): ModCommand =
        element(context)?.let { ModCommand.psiUpdate(it) { e, updater -> invoke(context, e, updater) } } ?: ModCommand.nop()
}

/** A mod-command action offered as an intention at the caret. */
class ModCommandActionIntention(private val action: ModCommandAction) : IntentionAction {
    private var presentation: Presentation? = null

    override fun getText(): String = presentation?.name ?: action.familyName
    override fun getFamilyName(): String = action.familyName
    override fun startInWriteAction() = false

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile): Boolean {
        presentation = action.getPresentation(ActionContext.from(project, file, editor?.caretModel?.offset ?: 0))
        return presentation != null
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
        val context = ActionContext.from(project, file, editor?.caretModel?.offset ?: 0)
        ModCommandExecutor.getInstance().executeInteractively(context, action.perform(context), editor)
    }
}

/** Applies commands: new texts go to the files' documents, created files and directories to disk. */
class ModCommandExecutor private constructor() {
    fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
        when (command) {
            is ModCompositeCommand -> command.commands.forEach { executeInteractively(context, it, editor) }
            is ModUpdateFileText -> FileDocumentManager.getInstance().getDocument(command.file)!!.let {
                it.setText(command.newText)
                PsiDocumentManager.getInstance(context.project()).commitDocument(it)
            }
            is ModCreateFile -> when (val content = command.content) {
                is ModCreateFile.Directory -> Files.createDirectories(command.file.toNioPath())
                is ModCreateFile.Text -> Files.createDirectories(command.file.toNioPath().parent).resolve(command.file.name).writeText(content.text)
            }
            // Nobody types here: the fields keep the text they have and the template finishes at once.
            is ModStartTemplate -> LocalFileSystem.getInstance().findFileByNioFile(command.file.toNioPath())
                ?.let { PsiManager.getInstance(context.project()).findFile(it) }
                ?.let { executeInteractively(context, command.templateFinishFunction(it), editor) }
            is ModNavigate -> FileEditorManager.getInstance(context.project()).openFile(command.file, true)
        }
    }

    companion object {
        private val instance = ModCommandExecutor()

        @JvmStatic fun getInstance() = instance
    }
}

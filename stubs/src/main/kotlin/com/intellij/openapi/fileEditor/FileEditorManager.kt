// Stand-in for the IDE host's editors: the files open in a project, each with a text editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManager(@Suppress("unused") private val project: Project) {
    private val files = LinkedHashSet<VirtualFile>()

    val openFiles: Array<VirtualFile> get() = synchronized(files) { files.toTypedArray() }

    fun openFile(file: VirtualFile, focusEditor: Boolean) = synchronized(files) { files += file }

    fun openFile(file: VirtualFile, focusEditor: Boolean, searchForOpen: Boolean) = openFile(file, focusEditor)

    /** The editor of [file] when it is open. */
    fun getSelectedEditor(file: VirtualFile): FileEditor? = if (synchronized(files) { file in files }) TextEditor(file) else null

    companion object {
        @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
    }
}

interface FileEditor

/** A text editor of [file]: its document with a caret. */
class TextEditor(file: VirtualFile) : FileEditor {
    val editor: Editor = object : Editor {
        override val document = FileDocumentManager.getInstance().getDocument(file)!!
        override val caretModel = object : CaretModel {
            override var offset = 0
            override fun moveToOffset(offset: Int) { this.offset = offset }
        }
    }
}

// Stand-in for the IDE host's editors: the files open in a project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManager(@Suppress("unused") private val project: Project) {
    private val files = LinkedHashSet<VirtualFile>()

    val openFiles: Array<VirtualFile> get() = synchronized(files) { files.toTypedArray() }

    fun openFile(file: VirtualFile, focusEditor: Boolean) = synchronized(files) { files += file }

    companion object {
        @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
    }
}

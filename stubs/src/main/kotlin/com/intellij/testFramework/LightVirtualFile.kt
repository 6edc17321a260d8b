// Stand-in for the IDE host's in-memory file: a name, a file type and a text, on no disk; its PSI
// comes from PsiManager.findFile like any file's.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class LightVirtualFile(override val name: String, override val fileType: FileType, text: CharSequence) : VirtualFile() {
    private val content = text.toString().toByteArray(charset)

    override val path: String get() = name
    override val isDirectory: Boolean get() = false
    override val parent: VirtualFile? get() = null
    override val children: Array<VirtualFile> get() = emptyArray()
    override val isValid: Boolean get() = true
    override var isWritable: Boolean = true
    override val timeStamp: Long = System.currentTimeMillis()
    override val length: Long get() = content.size.toLong()
    override val isInLocalFileSystem: Boolean get() = false
    override fun contentsToByteArray(): ByteArray = content
    override fun getInputStream(): InputStream = content.inputStream()
    override fun getOutputStream(requestor: Any?): OutputStream = throw IOException("$name is held in memory only")
}

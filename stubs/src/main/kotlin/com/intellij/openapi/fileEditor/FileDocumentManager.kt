// Stand-in for the IDE host's file-document manager: one document per file, saved to disk on request.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

open class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val saved = ConcurrentHashMap<Document, Long>()

    /**
     * Any file gives a document here, binary or large ones too, unlike the IDE host, which gives
     * null for them.
     */
    fun getDocument(file: VirtualFile): Document? =
        if (file.isDirectory || !file.isValid) null
        else documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray(), it.charset)).also { d -> saved[d] = d.modificationStamp } }

    fun getCachedDocument(file: VirtualFile): Document? = documents[file]

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun isDocumentUnsaved(document: Document): Boolean = saved[document] != document.modificationStamp

    fun saveDocument(document: Document) {
        getFile(document)?.let { save(it, document) }
    }

    fun saveAllDocuments() = documents.forEach { (file, document) -> save(file, document) }

    private fun save(file: VirtualFile, document: Document) {
        if (!isDocumentUnsaved(document)) return
        file.setBinaryContent(document.text.toByteArray(file.charset))
        saved[document] = document.modificationStamp
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

// Stand-in for the IDE host's file types: registered in plugin.xml (`fileType` with name and
// extensions) and found by file name.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.extensions.PluginDescriptors
import javax.swing.Icon

interface FileType {
    val name: String
    val description: String
    val defaultExtension: String
    val icon: Icon?
    val displayName: String get() = name
}

abstract class LanguageFileType protected constructor(val language: Language) : FileType {
    override val icon: Icon? get() = null
}

object PlainTextFileType : FileType {
    override val name = "PLAIN_TEXT"
    override val description = "Plain text"
    override val defaultExtension = "txt"
    override val icon: Icon? = null
}

object UnknownFileType : FileType {
    override val name = "UNKNOWN"
    override val description = "Unknown"
    override val defaultExtension = ""
    override val icon: Icon? = null
}

open class FileTypeManager {
    private class Registration(val fileType: FileType, val extensions: Set<String>)

    private val registrations: List<Registration> by lazy {
        PluginDescriptors.byName("com.intellij.fileType").mapNotNull { d ->
            val cls = Class.forName(d.implementationClass ?: return@mapNotNull null)
            val field = d.attributes["fieldName"] ?: "INSTANCE"
            val type = (cls.kotlin.objectInstance ?: cls.getField(field).get(null)) as FileType
            Registration(type, d.attributes["extensions"].orEmpty().split(';').filter { it.isNotEmpty() }.toSet())
        }
    }

    /**
     * Only the text after the last dot is matched here; `fileNames` and `patterns` in plugin.xml
     * are ignored, unlike the IDE host, which also matches whole names and wildcard patterns.
     */
    fun getFileTypeByFileName(fileName: String): FileType =
        registrations.firstOrNull { fileName.substringAfterLast('.', "") in it.extensions }?.fileType
            ?: if (fileName.endsWith(".txt")) PlainTextFileType else UnknownFileType

    companion object {
        private val instance = FileTypeManager()

        @JvmStatic
        fun getInstance(): FileTypeManager = instance
    }
}

// Stand-in for the IDE host's path and file helpers.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

object FileUtil {
    private val unsafe = Regex("[^a-zA-Z0-9._-]")

    /** Replaces every character that is unsafe in a file name with '_'. */
    @JvmStatic
    fun sanitizeFileName(name: String): String = name.replace(unsafe, "_")
}

object NioPathUtil {
    @JvmStatic
    fun toNioPathOrNull(path: String?): Path? = path.toNioPathOrNull()

    @JvmStatic
    fun findOrCreateFile(path: Path): Path = path.findOrCreateFile()

    @JvmStatic
    fun findOrCreateDirectory(parent: Path, name: String): Path = Files.createDirectories(parent.resolve(name))
}

/** The path, or null when the string is not a valid one. An empty string gives null too. */
fun String?.toNioPathOrNull(): Path? = this?.takeIf { it.isNotEmpty() }?.let {
    try {
        Path.of(it)
    } catch (e: InvalidPathException) {
        null
    }
}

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

    @JvmStatic
    fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

    @JvmStatic
    fun toSystemDependentName(path: String): String = path.replace('/', java.io.File.separatorChar)

    @JvmStatic
    fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
        val a = Path.of(ancestor).normalize()
        val f = Path.of(file).normalize()
        return f.startsWith(a) && (!strict || a != f)
    }

    @JvmStatic
    fun getRelativePath(base: String, file: String, separator: Char): String? =
        runCatching { Path.of(base).relativize(Path.of(file)).toString().replace(java.io.File.separatorChar, separator) }.getOrNull()

    @JvmStatic
    fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

    @JvmStatic
    fun getExtension(name: String): String = name.substringAfterLast('.', "")

    @JvmStatic
    fun pathsEqual(a: String?, b: String?): Boolean = a?.let(::toSystemIndependentName) == b?.let(::toSystemIndependentName)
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

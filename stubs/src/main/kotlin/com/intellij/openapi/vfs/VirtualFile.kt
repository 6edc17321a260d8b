// Stand-in for the IDE host's virtual file system: files over java.nio paths, looked up by path or
// URL, with the helpers the plug-in calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

abstract class VirtualFile : UserDataHolderBase() {
    abstract val name: String
    abstract val path: String
    abstract val isDirectory: Boolean
    abstract val parent: VirtualFile?
    abstract val children: Array<VirtualFile>
    abstract val isValid: Boolean
    abstract val isWritable: Boolean
    abstract fun contentsToByteArray(): ByteArray
    abstract fun getInputStream(): InputStream
    abstract fun getOutputStream(requestor: Any?): OutputStream
    abstract val timeStamp: Long
    abstract val length: Long

    open val fileSystem: VirtualFileSystem get() = LocalFileSystem.getInstance()
    open val url: String get() = VfsUtilCore.pathToUrl(path)
    open val nameSequence: CharSequence get() = name
    open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    open val nameWithoutExtension: String get() = name.substringBeforeLast('.')
    open val presentableUrl: String get() = path
    /**
     * Always UTF-8 here, so loadText decodes every file as UTF-8; in the IDE the charset comes
     * from encoding settings and the file's content.
     */
    open val charset: Charset get() = Charsets.UTF_8
    open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
    /**
     * Here the same as timeStamp, the last-modified time in milliseconds; in the IDE it is a
     * counter raised on each change, not a time.
     */
    open val modificationStamp: Long get() = timeStamp
    open val isInLocalFileSystem: Boolean get() = true
    open fun exists(): Boolean = isValid
    open fun toNioPath(): Path = Path.of(path)
    open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }
    open fun findFileByRelativePath(relativePath: String): VirtualFile? =
        relativePath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { file, part ->
            if (part == "..") file?.parent else file?.findChild(part)
        }
    /**
     * Does nothing in this stub; in the IDE it re-reads the file's state from disk, which this
     * stub reads on every access anyway.
     */
    open fun refresh(asynchronous: Boolean, recursive: Boolean) {}
    open fun setBinaryContent(content: ByteArray) = getOutputStream(null).use { it.write(content) }
    open fun createChildData(requestor: Any?, name: String): VirtualFile = throw UnsupportedOperationException()
    open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw UnsupportedOperationException()
    open fun delete(requestor: Any?): Unit = throw UnsupportedOperationException()
    override fun toString() = "file://$path"
}

abstract class VirtualFileSystem {
    abstract val protocol: String
    abstract fun findFileByPath(path: String): VirtualFile?
}

/** A file or directory on disk. One instance per normalized path. */
class LocalVirtualFile internal constructor(private val nioPath: Path) : VirtualFile() {
    override val name: String get() = nioPath.name.ifEmpty { nioPath.toString() }
    override val path: String get() = nioPath.toString().replace('\\', '/')
    override val isDirectory: Boolean get() = nioPath.isDirectory()
    override val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    override val children: Array<VirtualFile>
        get() = if (!isDirectory) emptyArray() else Files.list(nioPath).use { s ->
            s.sorted().map { LocalFileSystem.getInstance().fileFor(it) }.toList().toTypedArray()
        }
    override val isValid: Boolean get() = nioPath.exists()
    override val isWritable: Boolean get() = Files.isWritable(nioPath)
    override val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(nioPath).toMillis() else 0
    override val length: Long get() = if (isValid && !isDirectory) Files.size(nioPath) else 0
    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
    override fun getInputStream(): InputStream = Files.newInputStream(nioPath)
    override fun getOutputStream(requestor: Any?): OutputStream = Files.newOutputStream(nioPath)
    override fun toNioPath(): Path = nioPath
    override fun findChild(name: String): VirtualFile? = nioPath.resolve(name).takeIf { it.exists() }?.let { LocalFileSystem.getInstance().fileFor(it) }
    override fun createChildData(requestor: Any?, name: String): VirtualFile =
        LocalFileSystem.getInstance().fileFor(Files.createFile(nioPath.resolve(name)))
    override fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
        LocalFileSystem.getInstance().fileFor(Files.createDirectories(nioPath.resolve(name)))
    override fun delete(requestor: Any?) {
        if (isDirectory) nioPath.toFile().deleteRecursively() else Files.deleteIfExists(nioPath)
    }
    override fun equals(other: Any?) = other is LocalVirtualFile && other.nioPath == nioPath
    override fun hashCode() = nioPath.hashCode()
}

open class LocalFileSystem : VirtualFileSystem() {
    private val files = ConcurrentHashMap<Path, LocalVirtualFile>()

    override val protocol: String get() = PROTOCOL

    internal fun fileFor(path: Path): LocalVirtualFile = files.computeIfAbsent(path.toAbsolutePath().normalize()) { LocalVirtualFile(it) }

    fun findFileByNioFile(path: Path): VirtualFile? = fileFor(path).takeIf { it.isValid }
    override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

    companion object {
        const val PROTOCOL = "file"
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}

open class VirtualFileManager {
    fun findFileByUrl(url: String): VirtualFile? = VfsUtilCore.urlToPath(url).let { LocalFileSystem.getInstance().findFileByPath(it) }
    fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)
    fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = findFileByNioPath(path)

    /** The stand-in reads the disk directly, so there is nothing to refresh. */
    fun syncRefresh(): Long = 0

    companion object {
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance(): VirtualFileManager = instance
    }
}

object VfsUtilCore {
    @JvmStatic
    fun pathToUrl(path: String): String = "file://" + path.replace('\\', '/')

    @JvmStatic
    fun urlToPath(url: String?): String = url.orEmpty().substringAfter("://").substringBefore("!/")

    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
        var current: VirtualFile? = if (strict) file.parent else file
        while (current != null) {
            if (current == ancestor) return true
            current = current.parent
        }
        return false
    }

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char = '/'): String? =
        if (!isAncestor(ancestor, file, false)) null
        else ancestor.toNioPath().relativize(file.toNioPath()).toString().replace(java.io.File.separatorChar, separator)

    /** The path of [file] below [ancestor] ("" for the ancestor itself), or null when it is not below. */
    @JvmStatic
    fun getRelativeLocation(file: VirtualFile, ancestor: VirtualFile): String? = getRelativePath(file, ancestor)

    /** Path from [src] (a file stands for its directory) to [dst], e.g. "../lib". */
    @JvmStatic
    fun findRelativePath(src: VirtualFile, dst: VirtualFile, separatorChar: Char): String? {
        val from = if (src.isDirectory) src.toNioPath() else src.toNioPath().parent ?: return null
        if (from.root != dst.toNioPath().root) return null
        return from.relativize(dst.toNioPath()).toString().replace(java.io.File.separatorChar, separatorChar)
    }

    /** Visits [file] and, while [visitor] returns true for a directory, its children. */
    @JvmStatic
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
        if (visitor.visitFile(file) && file.isDirectory) file.children.forEach { visitChildrenRecursively(it, visitor) }
    }

    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)
}

abstract class VirtualFileVisitor<T> {
    /** False skips the children of a directory. */
    open fun visitFile(file: VirtualFile): Boolean = true
}

object VfsUtil {
    @JvmStatic
    fun findFile(path: Path, refresh: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

    @JvmStatic
    fun createDirectoryIfMissing(parent: VirtualFile?, relativePath: String): VirtualFile? =
        parent?.let { LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(it.toNioPath().resolve(relativePath))) }

    @JvmStatic
    fun createDirectories(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(Path.of(path)))

    /** The path of [file] below [ancestor] ("" for the ancestor itself), null when it is not below. */
    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = VfsUtilCore.getRelativePath(file, ancestor)

    /** Jar and zip archives are roots inside the archive ("jar://…!/"), anything else a file URL. */
    @JvmStatic
    fun getUrlForLibraryRoot(path: Path): String =
        if (path.name.endsWith(".jar") || path.name.endsWith(".zip")) "jar://${path.toString().replace('\\', '/')}!/"
        else VfsUtilCore.pathToUrl(path.toString())
}

object VirtualFileUtil {
    @JvmStatic
    fun refreshAndFindVirtualFile(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

    @JvmStatic
    fun findPsiFile(file: VirtualFile, project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
        com.intellij.psi.PsiManager.getInstance(project).findFile(file)
}

fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? = VirtualFileUtil.findPsiFile(this, project)

fun VirtualFile.findDocument(): com.intellij.openapi.editor.Document? = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(this)

fun VirtualFile.readText(): String = VfsUtilCore.loadText(this)

fun Path.refreshAndFindVirtualFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(this)

fun Path.refreshAndFindVirtualDirectory(): VirtualFile? = refreshAndFindVirtualFile()?.takeIf { it.isDirectory }

/** The path on disk, or null for a file that is not on disk. */
fun VirtualFile.toNioPathOrNull(): Path? = if (isInLocalFileSystem) toNioPath() else null

// Stand-in for the IDE host's file-based indexes: each `fileBasedIndex` extension registered in plugin.xml
// maps the files it accepts to keys and values; here the files of the open projects are mapped on each query.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope

class ID<K, V> private constructor(val name: String) {
    companion object {
        @JvmStatic fun <K, V> create(name: String): ID<K, V> = ID(name)
    }
}

class FileContent(val file: VirtualFile, val psiFile: PsiFile)

fun interface DataIndexer<K, V, I> {
    fun map(inputData: I): Map<K, V>
}

abstract class FileBasedIndexExtension<K, V> {
    abstract fun getName(): ID<K, V>
    abstract fun getIndexer(): DataIndexer<K, V, FileContent>
    abstract fun getInputFilter(): FileBasedIndex.InputFilter
}

class FileBasedIndex private constructor() {
    fun interface InputFilter {
        fun acceptInput(file: VirtualFile): Boolean
    }

    fun <K, V> getContainingFilesIterator(id: ID<K, V>, key: K, scope: GlobalSearchScope): Iterator<VirtualFile> =
        indexed(id, scope).filter { key in it.second }.map { it.first }.iterator()

    fun <K, V> getValues(id: ID<K, V>, key: K, scope: GlobalSearchScope): List<V> = indexed(id, scope).mapNotNull { it.second[key] }.toList()

    fun interface ValueProcessor<V> {
        fun process(file: VirtualFile, value: V): Boolean
    }

    /** Gives [processor] the value of [key] in each file of [scope] (or in [inFile]) until it returns false. */
    fun <K, V> processValues(id: ID<K, V>, key: K, inFile: VirtualFile?, processor: ValueProcessor<in V>, scope: GlobalSearchScope): Boolean =
        indexed(id, scope).filter { inFile == null || it.first == inFile }.all { (file, values) -> values[key]?.let { processor.process(file, it) } ?: true }

    /** The files in [scope] below the open projects' directories (hidden ones left out) with their keys and values. */
    @Suppress("UNCHECKED_CAST")
    private fun <K, V> indexed(id: ID<K, V>, scope: GlobalSearchScope): Sequence<Pair<VirtualFile, Map<K, V>>> {
        val index = extensions.extensionList.first { it.getName() === id } as FileBasedIndexExtension<K, V>
        return ProjectManager.getInstance().openProjects.asSequence().flatMap { project ->
            fun files(dir: VirtualFile): Sequence<VirtualFile> =
                dir.children.asSequence().filter { !it.name.startsWith(".") }.flatMap { if (it.isDirectory) files(it) else sequenceOf(it) }
            val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return@flatMap emptySequence()
            files(root).filter { scope.contains(it) && index.getInputFilter().acceptInput(it) }
                .mapNotNull { file -> PsiManager.getInstance(project).findFile(file)?.let { file to index.getIndexer().map(FileContent(file, it)) } }
        }
    }

    companion object {
        private val extensions = ExtensionPointName<FileBasedIndexExtension<*, *>>("com.intellij.fileBasedIndex")
        private val instance = FileBasedIndex()

        @JvmStatic fun getInstance(): FileBasedIndex = instance
    }
}

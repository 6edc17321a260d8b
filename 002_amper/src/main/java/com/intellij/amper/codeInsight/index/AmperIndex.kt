/*
 * Builds one file-based index over Amper files that holds two kinds of keys, kept apart by their
 * "dependency:" and "setting:" prefixes. The indexer reads each dependency entry's notation and
 * also walks the properties below each top-level settings block, recording where each one starts.
 * For one path, the offsets are stored as a single comma-joined string, and
 * Util.processOffsetsWithSetting splits them back into AmperValueOffset values for callers.
 */
package com.intellij.amper.codeInsight.index

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.dependencyEntries
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.isSettings
import com.intellij.amper.isAmperFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.adapters.JsonPropertyAdapter

val amperIndexId: ID<String, String> = ID.create("amper.index")

/**
 * Indexes the Maven dependencies written out in Amper files: `group:artifact` to the version ("" without one);
 * and the properties below `settings`: their path (`jvm.release`) to their offsets.
 */
class AmperIndex : FileBasedIndexExtension<String, String>() {
    object Util {
        fun getDependencyKey(dependencyName: String): String = "dependency:$dependencyName"

        fun getSettingKey(path: String): String = "setting:$path"

        /** Gives [processor] the settings at [path] of each file in [scope] until it returns false. */
        fun processOffsetsWithSetting(path: String, scope: GlobalSearchScope, processor: (VirtualFile, List<AmperValueOffset>) -> Boolean): Boolean =
            FileBasedIndex.getInstance().processValues(amperIndexId, getSettingKey(path), null, { file, offsets ->
                processor(file, offsets.split(',').map { AmperValueOffset(it.toInt()) })
            }, scope)
    }

    /** Where a property starts in its file. */
    class AmperValueOffset(val offset: Int)

    override fun getName(): ID<String, String> = amperIndexId

    override fun getInputFilter(): FileBasedIndex.InputFilter = FileBasedIndex.InputFilter { it.isAmperFile() }

    // Only notations with two or three colon parts count. For example,
    // "com.squareup.okio:okio:3.9.0" is stored under "dependency:com.squareup.okio:okio" with
    // value "3.9.0". Notations starting with "$" (catalog references) or "." (module paths) are
    // skipped. When two entries share group and artifact, associate keeps the version of the later
    // one.
    override fun getIndexer(): DataIndexer<String, String, FileContent> = DataIndexer { content ->
        content.psiFile.dependencyEntries().mapNotNull { it.getDependencyText()?.split(':') }
            .filter { it.size in 2..3 && !it[0].startsWith("$") && !it[0].startsWith(".") }
            .associate { Util.getDependencyKey("${it[0]}:${it[1]}") to it.getOrElse(2) { "" } } + settingOffsets(content.psiFile)
    }

    private fun settingOffsets(file: PsiFile): Map<String, String> {
        val walker = JsonLikePsiWalker.getWalker(file) ?: return emptyMap()
        // One path can occur at several offsets, for example in more than one settings block, so
        // each key collects a list.
        val offsets = LinkedHashMap<String, MutableList<Int>>()
        fun visit(property: JsonPropertyAdapter, path: String) {
            offsets.getOrPut(Util.getSettingKey(path)) { mutableListOf() } += property.delegate.textRange.startOffset
            // The walk goes down only through a single object value, extending the path with a
            // dot: `jvm` containing `release` yields "setting:jvm" and "setting:jvm.release".
            property.values.singleOrNull()?.asObject?.propertyList.orEmpty().forEach { visit(it, "$path.${it.name}") }
        }
        walker.getRoots(file)?.firstOrNull()?.let(walker::createValueAdapter)?.asObject?.propertyList.orEmpty()
            .filter { PropertyWrapper(it).isSettings }
            .forEach { settings -> settings.values.singleOrNull()?.asObject?.propertyList.orEmpty().forEach { visit(it, it.name.orEmpty()) } }
        // Values look like "12,48", which processOffsetsWithSetting parses back with toInt.
        return offsets.mapValues { it.value.joinToString(",") }
    }
}

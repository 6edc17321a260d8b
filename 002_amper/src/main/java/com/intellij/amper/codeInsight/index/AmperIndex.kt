package com.intellij.amper.codeInsight.index

import com.intellij.amper.codeInsight.dependencyEntries
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.isAmperFile
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

val amperIndexId: ID<String, String> = ID.create("amper.index")

/** Indexes the Maven dependencies written out in Amper files: `group:artifact` to the version ("" without one). */
class AmperIndex : FileBasedIndexExtension<String, String>() {
    object Util {
        fun getDependencyKey(dependencyName: String): String = "dependency:$dependencyName"
    }

    override fun getName(): ID<String, String> = amperIndexId

    override fun getInputFilter(): FileBasedIndex.InputFilter = FileBasedIndex.InputFilter { it.isAmperFile() }

    override fun getIndexer(): DataIndexer<String, String, FileContent> = DataIndexer { content ->
        content.psiFile.dependencyEntries().mapNotNull { it.getDependencyText()?.split(':') }
            .filter { it.size in 2..3 && !it[0].startsWith("$") && !it[0].startsWith(".") }
            .associate { Util.getDependencyKey("${it[0]}:${it[1]}") to it.getOrElse(2) { "" } }
    }
}

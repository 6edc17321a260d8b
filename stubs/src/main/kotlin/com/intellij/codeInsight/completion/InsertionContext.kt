// Stand-in for the IDE host's completion insertion: where an item was inserted, and what runs after.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

/** The item was inserted into [document] of [file] from [startOffset] to [tailOffset], which moves with later inserts before it. */
class InsertionContext(val file: PsiFile, val document: Document, val startOffset: Int, tailOffset: Int) {
    private val tailFromEnd = document.textLength - tailOffset
    val tailOffset: Int get() = document.textLength - tailFromEnd
}

fun interface InsertHandler<T : LookupElement> {
    fun handleInsert(context: InsertionContext, item: T)
}

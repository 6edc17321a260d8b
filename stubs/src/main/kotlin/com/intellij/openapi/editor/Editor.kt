// Stand-in for the IDE host's text editor: a document with a caret.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

interface Editor {
    val document: Document
    val caretModel: CaretModel
}

interface CaretModel {
    val offset: Int
    fun moveToOffset(offset: Int)

    /** The one caret of the example's editor, which selects nothing. */
    val allCarets: List<Caret> get() = listOf(Caret(TextRange(offset, offset)))
}

class Caret(val selectionRange: TextRange)

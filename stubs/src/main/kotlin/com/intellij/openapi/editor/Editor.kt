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

    /** Line and column of the caret (from 0). */
    val logicalPosition: LogicalPosition get() = throw UnsupportedOperationException("This caret has no document")

    /** The one caret of the example's editor, which selects nothing. */
    val allCarets: List<Caret> get() = listOf(Caret(TextRange(offset, offset)))
}

class Caret(val selectionRange: TextRange)

data class LogicalPosition(val line: Int, val column: Int)

object EditorModificationUtil {
    /** Inserts [text] at the caret and puts the caret after it. */
    @JvmStatic
    fun insertStringAtCaret(editor: Editor, text: String) {
        val offset = editor.caretModel.offset
        editor.document.insertString(offset, text)
        editor.caretModel.moveToOffset(offset + text.length)
    }
}

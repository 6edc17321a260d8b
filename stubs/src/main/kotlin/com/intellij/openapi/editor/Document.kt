// Stand-in for the IDE host's documents: the editable text of a file, with line arithmetic.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase

open class Document(text: CharSequence) : UserDataHolderBase() {
    var text: String = text.toString()
        private set
    var modificationStamp: Long = 0
        private set

    val textLength: Int get() = text.length
    val lineCount: Int get() = text.count { it == '\n' } + 1
    val isWritable: Boolean get() = true

    fun getText(range: TextRange): String = text.substring(range.startOffset, range.endOffset)

    fun setText(text: CharSequence) = replaceString(0, this.text.length, text)
    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    open fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        text = text.substring(0, startOffset) + s + text.substring(endOffset)
        modificationStamp++
        listeners.forEach { it.documentChanged(DocumentEvent(this, startOffset, endOffset - startOffset, s.length)) }
    }

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<DocumentListener>()
    fun addDocumentListener(listener: DocumentListener) = listeners.add(listener)
    fun removeDocumentListener(listener: DocumentListener) = listeners.remove(listener)

    /**
     * Offsets outside the text are clamped in this stub, whereas the platform's document throws
     * IndexOutOfBoundsException for them.
     */
    fun getLineNumber(offset: Int): Int = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }

    fun getLineStartOffset(line: Int): Int {
        if (line !in 0 until lineCount) throw IndexOutOfBoundsException("line $line of $lineCount")
        var offset = 0
        repeat(line) { offset = text.indexOf('\n', offset) + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) text.length else it }
}

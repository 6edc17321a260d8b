// Stand-in for the IDE host's document listeners: told of each change of a document.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** [oldLength] characters at [offset] of [document] were replaced by [newLength] ones. */
class DocumentEvent(val document: Document, val offset: Int, val oldLength: Int, val newLength: Int)

fun interface DocumentListener {
    fun documentChanged(event: DocumentEvent)
}

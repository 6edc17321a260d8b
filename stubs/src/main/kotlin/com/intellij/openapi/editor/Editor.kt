// Stand-in for the IDE host's text editor: a document with a caret.
package com.intellij.openapi.editor

interface Editor {
    val document: Document
    val caretModel: CaretModel
}

interface CaretModel {
    val offset: Int
    fun moveToOffset(offset: Int)
}

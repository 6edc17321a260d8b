// Stand-in for the IDE host's completion insertion: where an item was inserted, and what runs after; the
// declarative insert handlers that add a text after the item.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/**
 * The item was inserted into the document of [editor] from [startOffset] to [tailOffset], which moves with later
 * inserts before it; [completionChar] is the character that chose it.
 */
class InsertionContext(val file: PsiFile, val editor: Editor, val completionChar: Char, startOffset: Int, tailOffset: Int) {
    val document get() = editor.document
    val project: Project get() = file.project
    private val tailFromEnd = document.textLength - tailOffset
    val tailOffset: Int get() = document.textLength - tailFromEnd

    /** Moves with the changes of the text before it. */
    var startOffset: Int = startOffset
        private set

    private val startTracker = DocumentListener { e ->
        if (e.offset < this.startOffset) this.startOffset = maxOf(e.offset, this.startOffset + e.newLength - e.oldLength)
    }

    init {
        document.addDocumentListener(startTracker)
    }

    /** Stops following the document: called once the item's insert handler has run. */
    internal fun finish() {
        document.removeDocumentListener(startTracker)
    }

    fun commitDocument() = PsiDocumentManager.getInstance(project).commitDocument(document)
}

fun interface InsertHandler<T : LookupElement> {
    fun handleInsert(context: InsertionContext, item: T)
}

class DeclarativeInsertHandler {
    enum class PopupOptions { MemberLookup }
}

/** Adds [text] after the item unless it follows already; with [DeclarativeInsertHandler.PopupOptions.MemberLookup] completion opens again. */
class SingleInsertionDeclarativeInsertHandler(private val text: String, private val popup: DeclarativeInsertHandler.PopupOptions) : InsertHandler<LookupElement> {
    override fun handleInsert(context: InsertionContext, item: LookupElement) {
        if (!context.document.text.startsWith(text, context.tailOffset)) context.document.insertString(context.tailOffset, text)
        if (popup == DeclarativeInsertHandler.PopupOptions.MemberLookup) AutoPopupController.getInstance(context.project).scheduleAutoPopup(context.editor)
    }
}

object CompositeDeclarativeInsertHandler {
    /** Runs [handler] when the item is chosen with one of [completionChars]. */
    @JvmStatic
    fun withUniversalHandler(completionChars: String, handler: InsertHandler<LookupElement>): InsertHandler<LookupElement> =
        InsertHandler { context, item -> if (context.completionChar in completionChars) handler.handleInsert(context, item) }
}

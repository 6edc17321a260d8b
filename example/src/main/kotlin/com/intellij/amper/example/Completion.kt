// The start, completion and typing: completes at an offset (and inserts an item), and types a character while
// the lookup is shown, through the registered contributors, char filters and typed handlers, as the host's editor does.
package com.intellij.amper.example

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.LookupImpl
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import java.nio.file.Path

private val typedHandlers = ExtensionPointName<TypedHandlerDelegate>("com.intellij.typedHandler")

/** An editor of [document] with its caret at [offset]. */
private class ExampleEditor(override val document: Document, offset: Int) : Editor {
    override val caretModel = object : CaretModel {
        override var offset = offset
        override fun moveToOffset(offset: Int) {
            this.offset = offset
        }
        override val logicalPosition get() = document.text.take(this.offset).let { LogicalPosition(it.count { c -> c == '\n' }, it.length - it.lastIndexOf('\n') - 1) }
    }

    init {
        // The caret moves with changes of the text before it, as the host's does.
        document.addDocumentListener { e ->
            val at = caretModel.offset
            if (at > e.offset) caretModel.moveToOffset(if (at >= e.offset + e.oldLength) at + e.newLength - e.oldLength else e.offset)
        }
    }
}

private fun editor(file: PsiFile, offset: Int) = ExampleEditor(FileDocumentManager.getInstance().getDocument(file.virtualFile)!!, offset)

/**
 * Prints the items completion offers at [offset] of [file]. With [item], inserts the item of that lookup string,
 * saves and prints the file, and the items of the completion its insertion opens.
 */
fun complete(file: Path, offset: Int, item: String?): Int = withFile(file) { project, psiFile ->
    val editor = editor(psiFile, offset)
    val lookup = CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(editor, psiFile)
    if (item == null) return@withFile 0.also { printItems(lookup) }
    val chosen = lookup.items.firstOrNull { it.lookupString == item } ?: return@withFile 1.also { println("No item '$item'") }
    lookup.finishLookup(chosen)
    FileDocumentManager.getInstance().saveDocument(editor.document)
    print(editor.document.text)
    if (AutoPopupController.getInstance(project).scheduled.remove(editor)) {
        println("Completion pops up:")
        printItems(CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(editor, psiFile))
    }
    0
} ?: 1

/**
 * Types [char] at [offset] of [file] while the lookup of that place is shown: prints what the char filters make of
 * it, then whether completion pops up after it (and its items). The file is not saved.
 */
fun type(file: Path, offset: Int, char: Char): Int = withFile(file) { project, psiFile ->
    val editor = editor(psiFile, offset)
    val lookup = CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(editor, psiFile)
    val action = when (lookup.charFilterResult(char)) {
        CharFilter.Result.ADD_TO_PREFIX -> "stays open, '$char' added to the prefix"
        CharFilter.Result.HIDE_LOOKUP -> "closes"
    }
    println("Lookup of ${lookup.items.size} items: $action")
    for (handler in typedHandlers.extensionList) if (handler.checkAutoPopup(char, project, editor, psiFile) == TypedHandlerDelegate.Result.STOP) break
    val position = psiFile.findElementAt(offset) ?: psiFile
    val wanted = CompletionContributor.forLanguage(psiFile.language).any { it.invokeAutoPopup(position, char) }
    editor.document.insertString(offset, char.toString())
    PsiDocumentManager.getInstance(project).commitDocument(editor.document)
    editor.caretModel.moveToOffset(offset + 1)
    if (AutoPopupController.getInstance(project).scheduled.remove(editor) || wanted) {
        println("Completion pops up:")
        printItems(CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(editor, psiFile))
    } else {
        println("No completion pops up")
    }
    0
} ?: 1

private fun printItems(lookup: LookupImpl) {
    if (lookup.items.isEmpty()) println("No completion items")
    for (item in lookup.items) {
        val presentation = LookupElementPresentation().also(item::renderElement)
        println(item.lookupString + presentation.itemText.takeIf { it != item.lookupString }?.let { " ($it)" }.orEmpty() +
            presentation.typeText?.let { "  [$it]" }.orEmpty())
    }
}

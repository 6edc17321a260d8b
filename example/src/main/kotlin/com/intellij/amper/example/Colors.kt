// The start, colours: runs the annotators registered for a file's language on each of its elements and prints
// the ranges they colour, as the host's editor shows them.
package com.intellij.amper.example

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Path

/** Prints each range of [file] an annotator colours: `line:column 'text' ATTRIBUTES`. */
fun colors(file: Path): Int = withFile(file) { _, psiFile ->
    val text = psiFile.text
    val document = FileDocumentManager.getInstance().getDocument(psiFile.virtualFile)!!
    for (annotation in annotate(psiFile).filter { it.textAttributes != null }.sortedBy { it.range.startOffset }) {
        println("${document.position(annotation.range.startOffset)} '${annotation.range.substring(text)}' ${annotation.textAttributes}")
    }
    0
} ?: 1

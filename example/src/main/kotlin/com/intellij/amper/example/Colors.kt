// The start, colours: runs the annotators registered for a file's language on each of its elements and prints
// the ranges they colour, as the host's editor shows them.
package com.intellij.amper.example

import com.intellij.lang.Language
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import java.nio.file.Path

private val annotators = ExtensionPointName<Annotator>("com.intellij.annotator")

/** Prints each range of [file] an annotator colours: `line:column 'text' ATTRIBUTES`. */
fun colors(file: Path): Int = withFile(file) { _, psiFile ->
    val registered = annotators.descriptors.zip(annotators.extensionList)
        .filter { (d, _) -> Language.findLanguageByID(d.attributes["language"])?.let(psiFile.language::isKindOf) == true }.map { it.second }
    val holder = AnnotationHolder(psiFile)
    fun visit(element: PsiElement) {
        registered.forEach { it.annotate(element, AnnotationHolder(element, holder.annotations)) }
        generateSequence(element.firstChild) { it.nextSibling }.forEach(::visit)
    }
    visit(psiFile)
    val text = psiFile.text
    for (annotation in holder.annotations.filter { it.textAttributes != null }.sortedBy { it.range.startOffset }) {
        val before = text.take(annotation.range.startOffset)
        println("${before.count { it == '\n' } + 1}:${before.length - before.lastIndexOf('\n')} '${annotation.range.substring(text)}' ${annotation.textAttributes}")
    }
    0
} ?: 1

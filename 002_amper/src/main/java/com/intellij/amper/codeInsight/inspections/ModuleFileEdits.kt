package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.codeInsight.createEol
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.topLevelValues
import com.intellij.amper.lang.AmperFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.parents

/** True when the module file applies templates. */
fun hasApply(file: PsiFile): Boolean = file.findTopLevelProperty("apply") != null

/**
 * Tidies the line breaks around top-level properties after edits added or removed some: none before the
 * first, at most one blank line between two, one line break after the last.
 */
fun fixupTopLevelWhitespace(file: PsiFile) {
    for (container in file.topLevelValues.flatMap { it.parents(true).toList() }.distinct()) {
        val runs = mutableListOf<MutableList<PsiElement>>()
        var previousBlank = false
        for (child in generateSequence(container.firstChild) { it.nextSibling }) {
            val blank = child.firstChild == null && child.text.isBlank()
            if (blank && !previousBlank) runs += mutableListOf<PsiElement>()
            if (blank) runs.last() += child
            previousBlank = blank
        }
        for (run in runs) {
            val breaks = run.sumOf { leaf -> leaf.text.count { it == '\n' } }
            val wanted = if (run.first().textRange.startOffset == 0) 0 else if (run.last().textRange.endOffset == file.textLength) 1 else 2
            if (breaks <= wanted) continue
            val anchor = run.last().nextSibling
            run.forEach(PsiElement::delete)
            repeat(wanted) { container.addBefore(createEol(file.project, file is AmperFile), anchor) }
        }
    }
}

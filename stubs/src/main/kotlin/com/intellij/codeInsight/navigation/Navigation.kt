// Stand-in for the IDE host's navigation popups: the targets a click offers are printed (`path:line: text`).
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import java.awt.event.MouseEvent

private fun show(title: String, project: Project, targets: Collection<PsiElement>) {
    println("    $title:")
    for (target in targets) {
        val file = target.containingFile
        val line = StringUtil.offsetToLineNumber(file.text, target.textRange.startOffset) + 1
        println("        ${file.virtualFile.path.removePrefix(project.basePath + "/")}:$line: ${target.text.lineSequence().first()}")
    }
}

class PsiTargetNavigator(private val targets: List<PsiElement>) {
    fun navigate(e: MouseEvent, title: String, project: Project) = show(title, project, targets)
}

class GotoImplementationHandler {
    /** Offers the implementations of [element] the definitions search finds ([dumbModeMessage] shows while indexing). */
    fun navigateToImplementations(element: PsiElement, e: MouseEvent, dumbModeMessage: String) =
        show("Implementations", element.project, DefinitionsScopedSearch.search(element).findAll())
}

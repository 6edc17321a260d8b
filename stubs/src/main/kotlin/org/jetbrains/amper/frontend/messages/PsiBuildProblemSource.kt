// Stand-in for the build tool's frontend library: problems located at a PSI element.
package org.jetbrains.amper.frontend.messages

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.api.Traceable
import org.jetbrains.amper.problems.reporting.BuildProblemSource

sealed interface PsiBuildProblemSource : BuildProblemSource {
    val psiElement: PsiElement

    /** A whole file or directory. */
    data class FileSystemLike(override val psiElement: PsiFileSystemItem) : PsiBuildProblemSource
    data class Element(override val psiElement: PsiElement) : PsiBuildProblemSource
}

fun PsiBuildProblemSource(psiElement: PsiElement): PsiBuildProblemSource =
    if (psiElement is PsiFileSystemItem) PsiBuildProblemSource.FileSystemLike(psiElement) else PsiBuildProblemSource.Element(psiElement)

fun Trace.extractPsiElementOrNull(): PsiElement? = (this as? PsiTrace)?.psiElement

fun Traceable.extractPsiElementOrNull(): PsiElement? = trace?.extractPsiElementOrNull()

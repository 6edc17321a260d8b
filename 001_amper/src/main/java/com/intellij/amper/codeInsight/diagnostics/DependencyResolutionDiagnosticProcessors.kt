package com.intellij.amper.codeInsight.diagnostics

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiFile
import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.Key
import org.jetbrains.amper.frontend.dr.resolver.DirectFragmentDependencyNodeHolder
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.ModuleDependencyWithOverriddenVersion
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.BuildProblemSource
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource
import org.jetbrains.amper.problems.reporting.Level

/** Marks, in its context's node cache, a declaration the last sync did not resolve. */
val newNode = Key<Boolean>("newNode")

/**
 * Decides which problems of a module's dependency graph the editor shows, and how.
 */
object DependencyResolutionDiagnosticProcessors {
    /**
     * Problems of resolved nodes are shown when the module's current graph still reaches a node of that
     * artifact; the others (notation and model problems) always.
     */
    fun shouldReport(problem: BuildProblem, moduleGraph: DependencyNode): Boolean {
        val node = resolvedNode(problem) ?: return true
        return moduleGraph.distinctBfsSequence().any { it.key == node.key }
    }

    /** After the graph has changed since the last sync, what resolution said may no longer hold. */
    fun isOutdated(problem: BuildProblem, graphChanged: Boolean): Boolean = graphChanged && resolvedNode(problem) != null

    fun getDiagnosticMessage(problem: BuildProblem): String = problem.message

    fun generateTooltip(problem: BuildProblem): String = problem.message

    /** The node resolution gave the problem to, null for problems of the notation or the model. */
    private fun resolvedNode(problem: BuildProblem): DependencyNode? = when (problem) {
        is DependencyBuildProblem -> problem.problematicDependency.takeIf { it !is DirectFragmentDependencyNodeHolder }
        is ModuleDependencyWithOverriddenVersion -> problem.dependencyNode.dependencyNode
        else -> null
    }
}

/** True when the problem is located in [file] (or is about the whole file). */
fun BuildProblemSource.isRelevant(file: PsiFile): Boolean {
    val virtualFile = file.originalFile.virtualFile ?: return false
    return when (this) {
        is PsiBuildProblemSource -> psiElement.containingFile?.originalFile?.virtualFile == virtualFile
        is FileBuildProblemSource -> this.file == virtualFile.toNioPath()
        else -> false
    }
}

fun Level.toHighlightSeverity(): HighlightSeverity = when (this) {
    Level.Error -> HighlightSeverity.ERROR
    Level.Warning -> HighlightSeverity.WARNING
    Level.WeakWarning -> HighlightSeverity.WEAK_WARNING
}

fun BuildProblem.getHighlightType(): ProblemHighlightType = when (level) {
    Level.Error -> ProblemHighlightType.GENERIC_ERROR
    Level.Warning -> ProblemHighlightType.WARNING
    Level.WeakWarning -> ProblemHighlightType.WEAK_WARNING
}

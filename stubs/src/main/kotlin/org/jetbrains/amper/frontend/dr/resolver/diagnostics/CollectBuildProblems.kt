// Stand-in for the build tool's dependency resolution for modules: reports what resolution found.
package org.jetbrains.amper.frontend.dr.resolver.diagnostics

import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.diagnostics.Severity
import org.jetbrains.amper.frontend.AmperModuleFileSource
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.dr.resolver.getFragmentDependencies
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.messages.extractPsiElementOrNull
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource
import org.jetbrains.amper.problems.reporting.Level
import org.jetbrains.amper.problems.reporting.ProblemReporter

/**
 * Reports the warnings and errors of every node below this one, at most at [level], located at the
 * declarations the node was reached from (or their module files).
 */
fun DependencyNode.collectBuildProblems(problemReporter: ProblemReporter, level: Level) {
    for (node in distinctBfsSequence()) {
        for (message in node.messages.filter { it.severity >= Severity.WARNING }) {
            val messageLevel = if (message.severity == Severity.ERROR) Level.Error else Level.Warning
            val sources = node.getFragmentDependencies().map { declaration ->
                declaration.notation.trace?.extractPsiElementOrNull()?.let(::PsiBuildProblemSource)
                    ?: FileBuildProblemSource((declaration.fragment.module.source as AmperModuleFileSource).buildFile)
            }.distinct()
            sources.forEach { problemReporter.reportMessage(DependencyBuildProblem(node, message, it, maxOf(messageLevel, level))) }
        }
    }
}

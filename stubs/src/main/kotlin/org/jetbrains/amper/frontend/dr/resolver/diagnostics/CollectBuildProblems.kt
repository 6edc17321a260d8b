// Stand-in for the build tool's dependency resolution for modules: reports what resolution found.
package org.jetbrains.amper.frontend.dr.resolver.diagnostics

import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.Key
import org.jetbrains.amper.dependency.resolution.diagnostics.Severity
import org.jetbrains.amper.frontend.AmperModuleFileSource
import org.jetbrains.amper.frontend.dr.resolver.DirectFragmentDependencyNodeHolder
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.ModuleDependencyWithOverriddenVersion
import org.jetbrains.amper.frontend.dr.resolver.parseCoordinates
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.messages.extractPsiElementOrNull
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource
import org.jetbrains.amper.problems.reporting.Level
import org.jetbrains.amper.problems.reporting.ProblemReporter

/** In a module node's context: the problems the frontend found in the module's files. */
internal val moduleProblems = Key<List<BuildProblem>>("moduleProblems")

/**
 * Reports, for each declaration below this node, the warnings and errors of its notation and of the nodes it
 * resolved to (at most at [level]) and a declared version that resolution overrode; located at the declaration
 * (or its module file). A module node's context adds the frontend's problems.
 */
fun DependencyNode.collectBuildProblems(problemReporter: ProblemReporter, level: Level) {
    for (node in distinctBfsSequence()) {
        @Suppress("UNCHECKED_CAST")
        (node.context.nodeCache[moduleProblems] as? List<BuildProblem>)?.forEach(problemReporter::reportMessage)
        if (node !is DirectFragmentDependencyNodeHolder) continue
        val psi = node.notation.trace?.extractPsiElementOrNull()
        val source = psi?.let(::PsiBuildProblemSource) ?: FileBuildProblemSource((node.fragment.module.source as AmperModuleFileSource).buildFile)
        for (reached in sequenceOf(node) + node.dependencyNode.distinctBfsSequence()) {
            for (message in reached.messages.filter { it.severity >= Severity.WARNING }) {
                val messageLevel = if (message.severity == Severity.ERROR) Level.Error else Level.Warning
                problemReporter.reportMessage(DependencyBuildProblem(reached, message, source, maxOf(messageLevel, level)))
            }
        }
        val declared = parseCoordinates(node.notation.coordinates)?.version?.takeUnless { it.startsWith("[") || it.startsWith("(") }
        val effective = node.dependencyNode.dependency.coordinates
        if (psi != null && declared != null && effective.version != null && effective.version != declared) {
            problemReporter.reportMessage(ModuleDependencyWithOverriddenVersion(psi, declared, effective.version, "${effective.groupId}:${effective.artifactId}", node))
        }
    }
}

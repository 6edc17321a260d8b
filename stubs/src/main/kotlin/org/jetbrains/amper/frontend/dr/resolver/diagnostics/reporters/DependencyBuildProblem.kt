// Stand-in for the build tool's dependency resolution for modules: a resolution message as a build problem.
package org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters

import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.diagnostics.Message
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.BuildProblemSource
import org.jetbrains.amper.problems.reporting.Level

class DependencyBuildProblem(
    val problematicDependency: DependencyNode,
    val errorMessage: Message,
    override val source: BuildProblemSource,
    override val level: Level,
) : BuildProblem {
    override val buildProblemId: String get() = "dependency.problem"
    override val message: String get() = errorMessage.text
}

// Stand-in for the build tool's dependency resolution for modules: a declared version that resolution overrode.
package org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters

import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.dr.resolver.DirectFragmentDependencyNodeHolder
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.Level

/** [element] declares [effectiveCoordinates] at [originalVersion]; the module gets [effectiveVersion]. */
class ModuleDependencyWithOverriddenVersion(
    val element: PsiElement,
    val originalVersion: String,
    val effectiveVersion: String,
    val effectiveCoordinates: String,
    val dependencyNode: DirectFragmentDependencyNodeHolder,
) : BuildProblem {
    override val buildProblemId: String get() = "dependency.version.is.overridden"
    override val source = PsiBuildProblemSource(element)
    override val message: String get() = "The version $originalVersion of $effectiveCoordinates is overridden by $effectiveVersion"
    override val level: Level get() = Level.Warning
}

// Stand-in for the build tool's frontend library: build problems and the reporters that receive them.
package org.jetbrains.amper.problems.reporting

import java.nio.file.Path

interface BuildProblemSource

data class FileBuildProblemSource(val file: Path) : BuildProblemSource

enum class Level { Error, Warning, WeakWarning }

interface BuildProblem {
    val buildProblemId: String
    val source: BuildProblemSource
    val message: String
    val level: Level
}

/** A problem with a fixed message. */
data class SimpleBuildProblem(
    override val buildProblemId: String,
    override val source: BuildProblemSource,
    override val message: String,
    override val level: Level = Level.Error,
) : BuildProblem

fun interface ProblemReporter {
    fun reportMessage(message: BuildProblem)
}

object NoopProblemReporter : ProblemReporter {
    override fun reportMessage(message: BuildProblem) {}
}

class CollectingProblemReporter : ProblemReporter {
    val problems = mutableListOf<BuildProblem>()
    override fun reportMessage(message: BuildProblem) { problems += message }
}

// Stand-in for the build tool's frontend library: a `modules` entry of a project file as a path pattern.
package org.jetbrains.amper.frontend.project

import java.nio.file.FileSystems
import java.nio.file.Path

class Glob(pattern: String) {
    private val matcher = FileSystems.getDefault().getPathMatcher("glob:" + Path.of(pattern).normalize())

    /** Whether [path] (relative to the project root) is matched. */
    fun matches(path: Path): Boolean = matcher.matches(path.normalize())
}

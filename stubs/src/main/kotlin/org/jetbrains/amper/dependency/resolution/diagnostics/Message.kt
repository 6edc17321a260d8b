// Stand-in for the build tool's dependency resolution: what resolving a node has to say.
package org.jetbrains.amper.dependency.resolution.diagnostics

enum class Severity { INFO, WARNING, ERROR }

open class Message(val id: String, val text: String, val severity: Severity = Severity.ERROR) {
    override fun toString() = "$severity: $text"
}

// Stand-in for the build tool's dependency resolution: what resolving a node has to say, and kinds of it.
package org.jetbrains.amper.dependency.resolution.diagnostics

import org.jetbrains.amper.dependency.resolution.ResolutionPlatform

enum class Severity { INFO, WARNING, ERROR }

open class Message(val id: String, val text: String, val severity: Severity = Severity.ERROR) {
    override fun toString() = "$severity: $text"
}

/** A kind of message, by [id]. */
class MessageKind(val id: String)

object DependencyResolutionDiagnostics {
    /** A library without multiplatform variants, in a section of several platforms. */
    val dependencyIsNotMultiplatform = MessageKind("dependency.is.not.multiplatform")
}

/** The dependency has variants for [supportedPlatforms] only. */
class PlatformsAreNotSupported(val supportedPlatforms: Set<ResolutionPlatform>, text: String) : Message("platforms.are.not.supported", text)

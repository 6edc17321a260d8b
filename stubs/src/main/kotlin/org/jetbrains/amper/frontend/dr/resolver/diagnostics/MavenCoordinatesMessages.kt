// Stand-in for the build tool's dependency resolution for modules: what is wrong with Maven coordinates
// as they are written.
package org.jetbrains.amper.frontend.dr.resolver.diagnostics

import org.jetbrains.amper.dependency.resolution.diagnostics.Message

/** A problem of [coordinates] as written. */
sealed class MavenCoordinatesMessage(id: String, val coordinates: String, text: String) : Message(id, text)

class MavenCoordinatesHaveSpace(coordinates: String) :
    MavenCoordinatesMessage("maven.coordinates.have.space", coordinates, "The Maven coordinates '$coordinates' contain a space")

class MavenCoordinatesHaveLineBreak(coordinates: String) :
    MavenCoordinatesMessage("maven.coordinates.have.line.break", coordinates, "The Maven coordinates contain a line break")

class MavenCoordinatesHaveSlash(coordinates: String) :
    MavenCoordinatesMessage("maven.coordinates.have.slash", coordinates, "The Maven coordinates '$coordinates' contain a slash")

class MavenCoordinatesHavePartEndingWithDot(coordinates: String) :
    MavenCoordinatesMessage("maven.coordinates.have.part.ending.with.dot", coordinates, "A part of the Maven coordinates '$coordinates' ends with a dot")

class MavenClassifiersAreNotSupported(coordinates: String, val classifier: String) :
    MavenCoordinatesMessage("maven.classifiers.are.not.supported", coordinates, "Maven classifiers are not supported ('$classifier')") {
    /** The classifier is a scope or `exported`, missing the space that makes it one (`g:a:v: exported`). */
    val classifierCanBeShorthand: Boolean get() = classifier in setOf("exported", "compile-only", "runtime-only")
}

class DependencyCoordinatesInGradleFormat(coordinates: String, val mavenCoordinates: String) :
    MavenCoordinatesMessage("dependency.coordinates.in.gradle.format", coordinates, "The dependency is written in the Gradle format; Amper expects '$mavenCoordinates'")

private val GRADLE_NOTATION = Regex("""\w+\s*\(?\s*["']([^"']+)["']\s*\)?""")

/** What is wrong with [text] as Maven coordinates `group:artifact[:version]`. */
fun coordinatesMessages(text: String): List<MavenCoordinatesMessage> = buildList {
    GRADLE_NOTATION.matchEntire(text.trim())?.let { return listOf(DependencyCoordinatesInGradleFormat(text, it.groupValues[1])) }
    if (text.any { it == '\n' || it == '\r' }) add(MavenCoordinatesHaveLineBreak(text))
    if (text.trim().any { it == ' ' || it == '\t' }) add(MavenCoordinatesHaveSpace(text))
    if ('/' in text || '\\' in text) add(MavenCoordinatesHaveSlash(text))
    val parts = text.trim().split(':')
    if (parts.any { it.endsWith('.') }) add(MavenCoordinatesHavePartEndingWithDot(text))
    if (parts.size == 4) add(MavenClassifiersAreNotSupported(text, parts[3].trim()))
}

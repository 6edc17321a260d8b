// Stand-in for Gradle's version of the tooling library the IDE ships with.
package org.gradle.util

class GradleVersion private constructor(val version: String) {
    override fun toString() = "Gradle $version"

    companion object {
        @JvmStatic fun current() = GradleVersion("8.14")
    }
}

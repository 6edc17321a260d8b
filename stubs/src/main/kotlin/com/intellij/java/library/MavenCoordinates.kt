// Stand-in for the IDE host's Maven coordinates of a library.
package com.intellij.java.library

data class MavenCoordinates(
    val groupId: String,
    val artifactId: String,
    val version: String,
    val baseVersion: String = version,
    val packaging: String = "jar",
    val classifier: String? = null,
)

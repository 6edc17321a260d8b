// Stand-in for the IDE host's project roots: dependency scopes and an external library to depend on.
package com.intellij.openapi.roots

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }

open class ExternalLibraryDescriptor(
    val libraryGroupId: String,
    val libraryArtifactId: String,
    val minVersion: String? = null,
    val maxVersion: String? = null,
    val preferredVersion: String? = null,
)

// Stand-in for the IDE host's library kind and properties of libraries imported by an external
// build system.
package com.intellij.externalSystem

import com.intellij.java.library.MavenCoordinates

data class ImportedLibraryProperties(val mavenCoordinates: MavenCoordinates?)

object ImportedLibraryType {
    class Kind(val kindId: String)

    @JvmField
    val IMPORTED_LIBRARY_KIND = Kind("java-imported")
}

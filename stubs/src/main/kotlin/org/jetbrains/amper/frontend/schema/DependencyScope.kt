// Stand-in for the build tool's frontend library: the scope of a dependency as written in module files.
package org.jetbrains.amper.frontend.schema

enum class DependencyScope(val schemaValue: String) {
    ALL("all"),
    COMPILE_ONLY("compile-only"),
    RUNTIME_ONLY("runtime-only"),
}

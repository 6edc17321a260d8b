// Stand-in for the build tool's frontend library: tasks that local plug-ins add to a module.
package org.jetbrains.amper.frontend.plugins

import org.jetbrains.amper.frontend.Fragment
import java.nio.file.Path

enum class GeneratedPathKind { KotlinSources, JavaSources, JvmResources }

class TaskFromPluginDescription(val name: String, val outputs: Map<Path, OutputMark?>) {
    /** The output is a generated [kind] root of the fragment [associateWith]. */
    class OutputMark(val kind: GeneratedPathKind, val associateWith: Fragment)
}

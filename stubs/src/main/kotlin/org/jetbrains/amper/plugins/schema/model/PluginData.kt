// Stand-in for the build tool's frontend library: what a local plug-in declares.
package org.jetbrains.amper.plugins.schema.model

import java.nio.file.Path

/** A plug-in: its [id] (the module's name) and the functions its tasks may run. */
data class PluginData(val id: String, val taskActions: List<TaskAction> = emptyList()) {
    class TaskAction(val name: String, val parameters: List<Parameter>)

    /** A parameter of [type] (as written in the source) declared at [offset] of [source]. */
    class Parameter(val name: String, val type: String, val source: Path, val offset: Int)
}

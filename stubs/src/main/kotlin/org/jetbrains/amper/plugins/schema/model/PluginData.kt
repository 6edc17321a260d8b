// Stand-in for the build tool's frontend library: what a local plug-in declares.
package org.jetbrains.amper.plugins.schema.model

data class PluginData(val id: String)

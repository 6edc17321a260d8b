// Stand-in for the IDE host's advanced settings: declared in plugin.xml (`advancedSetting`), kept
// in memory once set.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.extensions.PluginDescriptors
import java.util.concurrent.ConcurrentHashMap

object AdvancedSettings {
    private val values = ConcurrentHashMap<String, String>()

    private fun value(id: String): String = values[id] ?: System.getProperty(id)
        ?: PluginDescriptors.byName("com.intellij.advancedSetting").firstOrNull { it.attributes["id"] == id }?.attributes?.get("default")
        ?: error("Advanced setting $id is not declared")

    @JvmStatic fun getBoolean(id: String): Boolean = value(id).toBoolean()
    @JvmStatic fun setBoolean(id: String, value: Boolean) { values[id] = value.toString() }
}

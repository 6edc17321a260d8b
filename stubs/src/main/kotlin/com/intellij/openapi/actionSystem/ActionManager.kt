// Stand-in for the IDE host's action manager: the actions registered in `<actions>` blocks of
// plugin.xml, created once by id with their text.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginDescriptors
import java.util.concurrent.ConcurrentHashMap

class ActionManager private constructor() {
    private val actions = ConcurrentHashMap<String, AnAction>()

    fun getAction(id: String): AnAction? {
        val descriptor = PluginDescriptors.byName("actions.action").firstOrNull { it.attributes["id"] == id } ?: return null
        return actions.computeIfAbsent(id) {
            (PluginDescriptors.instantiate(descriptor.attributes.getValue("class")) as AnAction)
                .apply { templatePresentation.text = descriptor.attributes["text"] }
        }
    }

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}
